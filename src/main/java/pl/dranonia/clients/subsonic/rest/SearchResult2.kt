/*
 * Search results split into artist, album and song lists, each null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class SearchResult2 {
  var artist: List<Artist>? = null
  var album: List<Child>? = null
  var song: List<Child>? = null
}
