package pl.dranonia.clients.fanburst

/**
 * Track artwork; only the 500 px square is read.
 */
class FanburstImages {
    var square_500 = ""
}
