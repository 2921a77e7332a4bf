package pl.dranonia.clients.fanart

/**
 * likes comes as a quoted number; size is set only for some kinds (e.g. cdart), else 0.
 */
class FanartImage {
    var url = ""
    var likes = 0
    var size = 0
}
