/*
 * Reply of saved albums, typed as SpotifyReplyWrapper over SpotifyMyAlbum items.
 */
package pl.dranonia.clients.spotify

class SpotifyMyAlbumWrapper: SpotifyReplyWrapper<SpotifyMyAlbum>()
