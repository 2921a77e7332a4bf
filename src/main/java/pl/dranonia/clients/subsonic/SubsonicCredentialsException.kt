/*
 * Message-carrying SubsonicException subtype that callers can catch apart from its siblings.
 */
package pl.dranonia.clients.subsonic

class SubsonicCredentialsException(message: String) : SubsonicException(message) {
    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
