package pl.dranonia.clients.discogs

/**
 * Body of /database/search; results stays null when the reply has none.
 */
class DiscogsReleaseSearchResult {
    var results: Array<DiscogsReleaseResult>? = null
}
