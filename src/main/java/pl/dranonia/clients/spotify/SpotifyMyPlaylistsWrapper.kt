/*
 * Reply of the user's playlists, typed as SpotifyReplyWrapper over SpotifyPlaylist items.
 */
package pl.dranonia.clients.spotify

class SpotifyMyPlaylistsWrapper: SpotifyReplyWrapper<SpotifyPlaylist>()
