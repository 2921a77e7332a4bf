package pl.dranonia.clients.fanburst

/**
 * The API answers lists with a bare JSON array; FanburstClient wraps it under "collection".
 */
class FanburstTracks {
    var collection: List<FanburstTrack>? = null
}
