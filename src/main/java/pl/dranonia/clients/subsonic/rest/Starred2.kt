/*
 * Starred items in ID3 form: artists as ArtistID3, albums as AlbumID3, songs as Child.
 */
package pl.dranonia.clients.subsonic.rest

class Starred2 {
  var artist: List<ArtistID3>? = null
  var album: List<AlbumID3>? = null
  var song: List<Child>? = null
}
