/*
 * Wraps the genre list, which is null when the key is absent.
 */
package pl.dranonia.clients.subsonic.rest

class Genres {
    var genre: List<Genre>? = null
}
