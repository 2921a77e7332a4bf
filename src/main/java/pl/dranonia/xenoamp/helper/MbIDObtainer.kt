/*
 * Gathers album MBIDs from MusicBrainz search and Last.fm lookups, then maps them to release-group
 * ids; HashSets drop duplicates, so list order means nothing.
 */
package pl.dranonia.xenoamp.helper

import com.orhanobut.logger.Logger
import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.clients.musicbrainz.MBParser
import pl.dranonia.xenoamp.model.AlbumMetadata

fun obtainAlbumMbid(songTitle: String, albumTitle: String, artist: String): List<String> {

	val result = hashSetOf<String>()
	// Only MusicBrainz matches with likeness 70 or above count, and each also gets a Last.fm
	// lookup by its own title and artist.
	MBParser.findAlbums(songTitle, albumTitle, artist)
			.filter { it.likeness >= 70 }
			.forEach {
				result.add(it.mbid)
				// query backwards on Last.fm
				LastfmParser.getAlbum(it.title, it.artistName, "")?.let {
					result.add(AlbumMetadata(it).mbid)
				}
			}

	// Try query using the given album title and artist
	LastfmParser.getAlbum(albumTitle, artist, "")?.let {
		// The direct lookup with the caller's album and artist runs regardless of MusicBrainz
		// results.
		result.add(AlbumMetadata(it).mbid)
	}

	Logger.d("[MBID] for " + albumTitle + " by " + artist + ": " + result)

	return result.toList()
}
fun obtainAlbumReleaseGroup(songTitle: String, albumTitle: String, artist: String): List<String> {

	val albumMbids = obtainAlbumMbid(songTitle, albumTitle, artist)
	val result = hashSetOf<String>()
	albumMbids.forEach { mbid ->
		MBParser
				.getReleaseGroup(mbid)
				.let {
					// Blank release-group answers are skipped.
					if (!it.isBlank()) {
						result.add(it)
					}
				}
	}

	Logger.d("[MBID] rekease group for " + albumTitle + " by " + artist + ": " + result)

	return result.toList()
}
