/*
 * Reply holding a paged envelope of playlists; its field is reassignable.
 */
package pl.dranonia.clients.spotify

class SpotifyPlaylistsReply {
    var playlists: SpotifyReplyWrapper<SpotifyPlaylist>? = null
}
