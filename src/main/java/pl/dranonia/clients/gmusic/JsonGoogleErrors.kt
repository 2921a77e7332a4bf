/*
 * Groups a message, numeric code and list of JsonGoogleError entries.
 */
package pl.dranonia.clients.gmusic

class JsonGoogleErrors {
    val message: String = ""
    var code: Int = 0
        private set
    var error: MutableList<JsonGoogleError>? = null
        private set
}
