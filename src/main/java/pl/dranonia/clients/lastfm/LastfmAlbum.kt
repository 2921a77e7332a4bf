/*
 * Album details with images; strings default empty and id to 0.
 */
package pl.dranonia.clients.lastfm

class LastfmAlbum {
    var image: MutableList<LastfmImage>? = null
    var artist = ""
    var name = ""
    var releasedate = ""
    var mbid = ""
    var url = ""
    var id = 0L
}
