/*
 * Holds the "song" list of Child entries; Gson leaves it null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class SimilarSongs {
  var song: List<Child>? = null
}
