/*
 * Artist record with string fields defaulting to empty, nested objects and lists defaulting to
 * null, and popularity defaulting to 0, so a zero cannot be told apart from an unset value; all
 * setters are private.
 */
package pl.dranonia.clients.spotify

class SpotifyArtist {
    val href : String = ""
    val id : String = ""
    val name : String = ""
    val type: String = ""
    val uri : String = ""

    var external_urls        : SpotifyUrls? = null
        private set
    var followers            : SpotifyFollowers? = null
        private set
    var genres               : List<String>? = null
        private set
    var images               : List<SpotifyImage>? = null
        private set
    var popularity           : Int = 0
        private set
}
