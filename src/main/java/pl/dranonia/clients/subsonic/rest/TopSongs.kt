/*
 * Holds the "song" list of Child for the topSongs reply; null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class TopSongs {
  var song: List<Child>? = null
}
