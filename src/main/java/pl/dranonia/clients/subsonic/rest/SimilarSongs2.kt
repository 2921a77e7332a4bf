/*
 * Same Child list shape as SimilarSongs; Response reads it from the similarSongs2 key.
 */
package pl.dranonia.clients.subsonic.rest

class SimilarSongs2 {
  var song: List<Child>? = null
}
