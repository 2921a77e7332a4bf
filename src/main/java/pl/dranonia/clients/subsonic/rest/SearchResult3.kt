/*
 * Search results whose artists and albums use ID3 types; missing lists stay null.
 */
package pl.dranonia.clients.subsonic.rest

class SearchResult3 {
  var artist: List<ArtistID3>? = null
  var album: List<AlbumID3>? = null
  var song: List<Child>? = null
}
