/*
 * Reply holding a paged envelope of tracks under one field.
 */
package pl.dranonia.clients.spotify

class SpotifyTracksWrapper {
    val tracks: SpotifyReplyWrapper<SpotifyTrack>? = null
}
