/*
 * Holds the last and next page links used by DiscogsPagination.urls.
 */
package pl.dranonia.clients.discogs

class DiscogUrls {
    var last = ""
    var next = ""
}
