/*
 * Fixes the generic envelope to playlist entries, keeping that element type past erasure.
 */
package pl.dranonia.clients.spotify

class SpotifyTracksWrapper2 : SpotifyReplyWrapper<SpotifyPlaylistTrackWrapper>()
