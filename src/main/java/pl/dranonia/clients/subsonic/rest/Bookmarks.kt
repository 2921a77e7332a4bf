/*
 * Wraps a list of Bookmark items, which is left null when none is assigned.
 */
package pl.dranonia.clients.subsonic.rest

class Bookmarks {
    var bookmark: List<Bookmark>? = null
}
