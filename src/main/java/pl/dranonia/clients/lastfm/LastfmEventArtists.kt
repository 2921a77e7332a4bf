/*
 * artist and headliner are typed Any, so any JSON shape is accepted.
 */
package pl.dranonia.clients.lastfm

class LastfmEventArtists {
    var artist: Any? = null
    var headliner: Any? = null
}
