/*
 * Category with writable strings that default to empty and a nullable icon list.
 */
package pl.dranonia.clients.spotify

class SpotifyCategory {
    var icons : List<SpotifyImage>? = null
    var href : String = ""
    var id : String = ""
    var name : String = ""
}
