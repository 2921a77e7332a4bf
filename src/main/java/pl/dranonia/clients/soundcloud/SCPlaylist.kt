/*
 * Mutable playlist record: text fields start empty, while tracks and user start null.
 */
package pl.dranonia.clients.soundcloud

class SCPlaylist {
    var id: String? = "";
    var genre: String? = "";
    var title: String? = "";
    var description: String? = "";
    var tracks: List<SCTrack>? = null;
    var user: SCUser? = null;
    var artwork_url: String? = ""
}
