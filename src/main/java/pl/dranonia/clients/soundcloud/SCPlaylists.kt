/*
 * Wraps a nullable list of playlists; the list starts null.
 */
package pl.dranonia.clients.soundcloud

class SCPlaylists {
    var playlists: List<SCPlaylist>? = null;
}
