/*
 * Gson model holding the artist list of a Last.fm similar-artists block.
 */
package pl.dranonia.clients.lastfm

class LastfmSimilar {
    var artist: List<LastfmArtist>? = null
}
