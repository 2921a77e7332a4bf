/*
 * A Playlist plus its songs, read by Gson from the unprefixed entry key.
 */
package pl.dranonia.clients.subsonic.rest

class PlaylistWithSongs : Playlist()
{
    var entry: List<Child>? = null
}
