/*
 * Narrower SubsonicException that requires a message, so handlers can single out this case.
 */
package pl.dranonia.clients.subsonic

class SubsonicLicenceException(message: String) : SubsonicException(message) {
    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
