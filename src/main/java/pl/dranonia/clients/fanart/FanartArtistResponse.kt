package pl.dranonia.clients.fanart

/**
 * Body of /v3/music/{artist mbid}; only the backgrounds are read.
 */
class FanartArtistResponse {
    var artistbackground: Array<FanartImage>? = null
}
