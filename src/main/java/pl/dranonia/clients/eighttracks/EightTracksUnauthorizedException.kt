/*
 * An EightTracksException subtype that hands its message to the parent unchanged.
 */
package pl.dranonia.clients.eighttracks

class EightTracksUnauthorizedException(message: String) : EightTracksException(message)
