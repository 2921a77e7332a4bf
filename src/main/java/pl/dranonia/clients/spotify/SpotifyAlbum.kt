/*
 * Holds album fields as read-only strings that default to empty, plus nested lists and objects
 * that default to null and have private setters, so callers must null-check them and cannot assign
 * them.
 */
package pl.dranonia.clients.spotify

class SpotifyAlbum {
    val album_type : String = ""
    val href : String = ""
    val id : String = ""
    val name : String = ""
    val type : String = ""
    val uri : String = ""

    var artists : List<SpotifyArtist>? = null
        private set
    var available_markets : List<String>? = null
        private set
    var external_urls : SpotifyUrls? = null
        private set
    var images : List<SpotifyImage>? = null
        private set
    var tracks : SpotifyReplyWrapper<SpotifyTrack>? = null
        private set
}
