/*
 * Top-level reply holding a paged envelope of matching playlists.
 */
package pl.dranonia.clients.spotify

class SpotifyPlaylistSearchResult {
    val playlists: SpotifyReplyWrapper<SpotifyPlaylist>? = null
}
