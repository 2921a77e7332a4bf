/*
 * Plain text fields for album notes, identifiers and image links, all defaulting to empty.
 */
package pl.dranonia.clients.subsonic.rest

class AlbumInfo {
    var notes = ""
    var musicBrainzId = ""
    var lastFmUrl = ""
    var smallImageUrl = ""
    var mediumImageUrl = ""
    var largeImageUrl = ""
}
