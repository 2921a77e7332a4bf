/*
 * Declares searches by artist, title, album, genre, playlist and similar artist, each returning
 * the matching entries as a List.
 */
package pl.dranonia.io

import pl.dranonia.xenoamp.structures.XenoEntry

interface SearchableFilesystem{
    fun searchArtist(artist: String): List<XenoEntry>
    fun searchTitle(title: String): List<XenoEntry>
    fun searchAlbum(album: String): List<XenoEntry>
    fun searchGenre(genre: String): List<XenoEntry>
    fun searchPlaylist(playlist: String): List<XenoEntry>
    fun searchSimilarArtist(artist: String): List<XenoEntry>
}
