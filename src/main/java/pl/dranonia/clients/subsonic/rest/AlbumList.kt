/*
 * Wraps a list of Child items that stays null until assigned.
 */
package pl.dranonia.clients.subsonic.rest

class AlbumList {
    var album: List<Child>? = null
}
