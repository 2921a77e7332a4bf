/*
 * Message-carrying SubsonicException subtype, catchable separately from the other exception types.
 */
package pl.dranonia.clients.subsonic

class SubsonicProtocolException(message: String) : SubsonicException(message) {
    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
