package pl.dranonia.clients.fanart

/**
 * Body of /v3/music/albums/{release group mbid}; albums is keyed by release group mbid.
 */
class FanartAlbumResponse {
    var albums: Map<String, FanartAlbum>? = null
}
