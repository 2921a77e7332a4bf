/*
 * Adds similar artists as Artist records to the shared biography and image fields.
 */
package pl.dranonia.clients.subsonic.rest

class ArtistInfo : ArtistInfoBase() {
    var similarArtist: List<Artist>? = null
}
