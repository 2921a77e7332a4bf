/*
 * A "song" list of Child; Response uses this type for randomSongs and songsByGenre.
 */
package pl.dranonia.clients.subsonic.rest

class Songs {
  var song: List<Child>? = null
}
