/*
 * Gson model holding the track list of a Last.fm tracks block.
 */
package pl.dranonia.clients.lastfm

class LastfmTracks {
    var track: List<LastfmTrack>? = null
}
