/*
 * Page of categories whose properties are all publicly writable; limit, offset and total start at
 * zero and items starts at null.
 */
package pl.dranonia.clients.spotify

class SpotifyCategories {
    var items : List<SpotifyCategory>? = null
    var limit : Int = 0
    var offset : Int = 0
    var total : Int = 0
    var href : String = ""
    var next : String? = ""
    var previous : String? = ""
}
