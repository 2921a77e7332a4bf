/*
 * Artist details with images and a LastfmSimilar block; flags default false.
 */
package pl.dranonia.clients.lastfm

class LastfmArtist {
    var streamable = false
    var image: MutableList<LastfmImage>? = null
    var ontour = false
    var mbid = ""
    var url = ""
    var name = ""
    var similar: LastfmSimilar? = null
}
