/*
 * Subsonic error raised for authentication failures, with a fixed serialization identifier.
 */
package pl.dranonia.clients.subsonic

class SubsonicAuthException(message: String) : SubsonicException(message) {
    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
