/*
 * Subtype of EightTracksException, letting callers handle this case on its own.
 */
package pl.dranonia.clients.eighttracks

class EightTracksNotFoundException(message: String) : EightTracksException(message)
