/*
 * One saved-album entry, holding the album and the time it was added.
 */
package pl.dranonia.clients.spotify

class SpotifyMyAlbum {
  var album: SpotifyAlbum? = null  //"album": {
    private set
  val added_at: String = ""
}
