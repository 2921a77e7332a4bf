/*
 * Paging counts of a Discogs list reply; urls stays null until set.
 */
package pl.dranonia.clients.discogs

class DiscogsPagination {
    var items = 0
    var page = 0
    var pages = 0
    var per_page = 0
    var urls: DiscogUrls? = null
}
