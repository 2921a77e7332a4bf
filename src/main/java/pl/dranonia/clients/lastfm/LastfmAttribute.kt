package pl.dranonia.clients.lastfm

/**
 * The "@attr" of a paged Last.fm list; the count comes as a quoted number.
 */
class LastfmAttribute {
    var totalPages = 0
}
