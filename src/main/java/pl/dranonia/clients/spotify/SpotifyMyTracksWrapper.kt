/*
 * Reply of saved tracks, typed as SpotifyReplyWrapper over SpotifyMyTrack items.
 */
package pl.dranonia.clients.spotify

class SpotifyMyTracksWrapper: SpotifyReplyWrapper<SpotifyMyTrack>()
