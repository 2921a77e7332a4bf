/*
 * Wraps a Gson-read list of playlists, left null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class Playlists
{
    var playlist: List<Playlist>? = null
}
