/*
 * One playlist entry: the track plus when it was added.
 */
package pl.dranonia.clients.spotify

class SpotifyPlaylistTrackWrapper {
    val is_local: Boolean = false
    val track: SpotifyTrack? = null
    val added_at: String = ""
}
