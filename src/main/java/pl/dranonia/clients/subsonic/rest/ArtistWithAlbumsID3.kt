/*
 * ArtistID3 plus its albums as AlbumID3 records, which stay null when unset.
 */
package pl.dranonia.clients.subsonic.rest

class ArtistWithAlbumsID3 : ArtistID3() {
    var album: List<AlbumID3>? = null
}
