/*
 * Wraps a Gson-read list of music folders, left null when absent.
 */
package pl.dranonia.clients.subsonic.rest

class MusicFolders
{
    var musicFolder: List<MusicFolder>? = null
}
