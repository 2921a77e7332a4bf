/*
 * SubsonicException subtype built without a message, so getMessage returns null.
 */
package pl.dranonia.clients.subsonic

class SubsonicParameterException : SubsonicException() {
    companion object {
        private const val serialVersionUID = -2063357069886897752L
    }
}
