/*
 * Starred artists, albums and songs; albums arrive as Child entries, and absent lists stay null.
 */
package pl.dranonia.clients.subsonic.rest

class Starred {
  var artist: List<Artist>? = null
  var album: List<Child>? = null
  var song: List<Child>? = null
}
