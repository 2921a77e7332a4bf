/*
 * One saved-track entry, holding the track and the time it was added.
 */
package pl.dranonia.clients.spotify

class SpotifyMyTrack {
  val added_at: String = ""
  var track: SpotifyTrack? = null  //"track": {
    private set
}
