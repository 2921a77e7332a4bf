/*
 * Biography, identifier and image-link fields that ArtistInfo and ArtistInfo2 both inherit, all
 * defaulting to empty.
 */
package pl.dranonia.clients.subsonic.rest

open class ArtistInfoBase {
    var biography: String = ""

    var musicBrainzId: String = ""

    var lastFmUrl: String = ""

    var smallImageUrl: String = ""

    var mediumImageUrl: String = ""

    var largeImageUrl: String = ""
}
