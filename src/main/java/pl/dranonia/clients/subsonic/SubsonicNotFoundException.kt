/*
 * SubsonicException subtype built only with a message, distinguishable by type when caught.
 */
package pl.dranonia.clients.subsonic

class SubsonicNotFoundException(message: String) : SubsonicException(message) {
    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
