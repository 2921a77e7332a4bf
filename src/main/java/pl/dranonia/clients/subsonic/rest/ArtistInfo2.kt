/*
 * Same as ArtistInfo, except that similar artists are ArtistID3 records.
 */
package pl.dranonia.clients.subsonic.rest

class ArtistInfo2 : ArtistInfoBase() {
    var similarArtist: List<ArtistID3>? = null
}
