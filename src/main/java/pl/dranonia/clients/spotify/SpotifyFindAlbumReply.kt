package pl.dranonia.clients.spotify

/**
 * A search reply nests its results under "albums"; this is null when that key is absent.
 */
class SpotifyFindAlbumReply {
  var albums: SpotifyAlbumWrapper? = null //"albums" object of a search reply
}
