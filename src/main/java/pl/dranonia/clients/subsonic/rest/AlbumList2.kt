/*
 * Same wrapper shape as AlbumList, but it holds AlbumID3 entries and is null by default.
 */
package pl.dranonia.clients.subsonic.rest

class AlbumList2 {
    var album: List<AlbumID3>? = null
}
