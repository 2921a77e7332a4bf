/*
 * Extends AlbumID3 with its songs as Child items, which stay null until set.
 */
package pl.dranonia.clients.subsonic.rest

class AlbumWithSongsID3 : AlbumID3() {
    var song: List<Child>? = null
}
