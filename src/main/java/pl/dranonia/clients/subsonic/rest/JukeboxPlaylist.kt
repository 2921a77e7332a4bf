/*
 * Adds the entry list to every JukeboxStatus field parsed from the same object.
 */
package pl.dranonia.clients.subsonic.rest

class JukeboxPlaylist : JukeboxStatus() {
    var entry: List<Child>? = null
}
