/*
 * Holds a list of IndexID3 entries alongside an ignoredArticles string that defaults to empty.
 */
package pl.dranonia.clients.subsonic.rest

class ArtistsID3 {
    var index: List<IndexID3>? = null
    var ignoredArticles: String = ""
}
