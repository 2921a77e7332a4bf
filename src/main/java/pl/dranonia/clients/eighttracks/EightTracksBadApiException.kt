/*
 * Subtype of EightTracksException, letting callers catch this case apart from others.
 */
package pl.dranonia.clients.eighttracks

class EightTracksBadApiException(message: String) : EightTracksException(message)
