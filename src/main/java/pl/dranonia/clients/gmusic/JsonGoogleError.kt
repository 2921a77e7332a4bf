/*
 * Holds one error entry; every field defaults to an empty string.
 */
package pl.dranonia.clients.gmusic

class JsonGoogleError {
    val domain: String = ""
    val reason: String = ""
    val message: String = ""
    val locationType: String = ""
    val location: String = ""
    val extendedHelp: String = ""
}
