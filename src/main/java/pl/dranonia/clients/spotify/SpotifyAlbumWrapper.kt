/*
 * Named subclass that fixes the reply wrapper's element type to SpotifyAlbum.
 */
package pl.dranonia.clients.spotify

class SpotifyAlbumWrapper : SpotifyReplyWrapper<SpotifyAlbum>()
