package pl.dranonia.clients.fanburst

/**
 * duration is in seconds; stream_url needs client_id appended to play.
 */
class FanburstTrack {
    var id = ""
    var title = ""
    var duration = 0
    var user: FanburstUser? = null
    var stream_url = ""
    var images: FanburstImages? = null
    var downloadable = false
}
