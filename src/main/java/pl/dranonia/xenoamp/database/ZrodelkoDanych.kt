/*
 * Answers library lookups for the player from the Realm store of tracks, artists, albums and
 * genres, turning matches into XenoEntry objects that carry either a track path or a
 * queried-playlist path built by PlaylistQueried.getPath. Most functions open the default Realm,
 * query it and close it through use, so results leave the block either as unmanaged copies from
 * copyFromRealm or as strings and entries built inside it. oneTagQuery returns composable filters
 * that queryTracksOneTag and queryTracksTwoTags apply to a fresh RTrack query, while rowsCursor
 * and columnCursorForRow list the distinct tag values for a two-level browser.
 */
package pl.dranonia.xenoamp.database

import io.realm.Case
import io.realm.Realm
import io.realm.RealmQuery
import io.realm.Sort
import java.util.Random
import pl.dranonia.io.FSXeno
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistQueried
import pl.dranonia.xenoamp.structures.XenoEntry

object ZrodelkoDanych {
	//Obecna implementacja oparta o realm

	fun isEmpty(): Boolean = Realm.getDefaultInstance().use { realm -> realm.where(RTrack::class.java).findAll().size == 0 }

	/**
	 * Takes tracks whose path starts with the given characters (a plain string prefix) and gathers
	 * their artist lists; a null artist list throws through !!. The copy is made before use closes
	 * the Realm, so the mapping runs on unmanaged objects.
	 */
	fun artistsInDir(path: String): List<RArtist> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RTrack::class.java).beginsWith("path", path).findAll()) }
			.map { it.artist!! }.flatten().distinct()

	/**
	 * Same prefix match as artistsInDir, but each track adds its single album, and a track without
	 * an album throws.
	 */
	fun albumsInDir(path: String): List<RAlbum> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RTrack::class.java).beginsWith("path", path).findAll()) }
			.map { it.album!! }.distinct()

	/**
	 * Genre counterpart of artistsInDir, flattening each track's genre list.
	 */
	fun tagsInDir(path: String): List<RGenre> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RTrack::class.java).beginsWith("path", path).findAll()) }
			.map { it.genres!! }.flatten().distinct()


	/**
	 * True only when some track's path equals the argument exactly; no match yields false.
	 */
	fun exists(path: String): Boolean = Realm.getDefaultInstance().use { realm -> realm.where(RTrack::class.java).equalTo("path", path).findFirst()?.let { realm.copyFromRealm(it) != null } ?: false }

	/**
	 * Case-insensitive substring match on artist names; each matching artist becomes one entry
	 * pointing at an ARTIST queried playlist rather than at its tracks.
	 */
	fun searchTracksByArtist(art: String): List<XenoEntry> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RArtist::class.java).contains("name", art, Case.INSENSITIVE).findAll()) }
			.map { Entry(PlaylistQueried.getPath(TagType.ARTIST, it.name, TagType.NONE, "")) }

	/**
	 * Matches titles case-insensitively by substring and returns the tracks' own paths.
	 */
	fun searchTracksByName(nazwa: String): List<XenoEntry> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RTrack::class.java).contains("title", nazwa, Case.INSENSITIVE).findAll()) }
			.map { Entry(it.path) }

	fun searchTracksByGenre(nazwa: String): List<XenoEntry> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RGenre::class.java).contains("name", nazwa, Case.INSENSITIVE).findAll()) }
			.map { Entry(PlaylistQueried.getPath(TagType.GENRE, it.name, TagType.NONE, "")) }

	/**
	 * Ratings are stored doubled as whole numbers in rating10: 3.5 looks up 7, and 3.7 gives 7.4,
	 * which toInt truncates to 7. Results are ordered by title, Z to A.
	 */
	fun getTracksByRating(rating: Float): List<XenoEntry> = Realm.getDefaultInstance().use { realm ->
		val wynik = realm.where(RTrack::class.java).equalTo("rating10", (rating * 2).toInt()).findAll()
		realm.copyFromRealm(wynik.sort("title", Sort.DESCENDING))
	}.map { Entry(it.path) }

	fun searchTracksByAlbum(nazwa: String): List<XenoEntry> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RAlbum::class.java).contains("title", nazwa, Case.INSENSITIVE).findAll()) }
			.map { Entry(PlaylistQueried.getPath(TagType.ALBUM, it.title, TagType.ARTIST, it.artist?.firstOrNull()?.name ?: "", "")) }

	// Builds a filter for a single tag, optionally limited to tracks under the given location
	fun oneTagQuery(tt: TagType, tv: String, loc: String): (RealmQuery<RTrack>) -> RealmQuery<RTrack> =
			when (tt) {
				// A blank loc adds no path condition; otherwise the prefix condition is chained
				// before the tag equality and both must hold.
				TagType.ALBUM -> if (loc.isBlank()) ({ q: RealmQuery<RTrack> -> q.equalTo("album.title", tv) }) else ({ q: RealmQuery<RTrack> -> q.beginsWith("path", loc).equalTo("album.title", tv) })
				TagType.ARTIST -> if (loc.isBlank()) ({ q: RealmQuery<RTrack> -> q.equalTo("artist.name", tv) }) else ({ q: RealmQuery<RTrack> -> q.beginsWith("path", loc).equalTo("artist.name", tv) })
				TagType.ALBARTIST -> if (loc.isBlank()) ({ q: RealmQuery<RTrack> -> q.equalTo("album.artist.name", tv) }) else ({ q: RealmQuery<RTrack> -> q.beginsWith("path", loc).equalTo("album.artist.name", tv) })
				TagType.GENRE -> if (loc.isBlank()) ({ q: RealmQuery<RTrack> -> q.equalTo("genres.name", tv) }) else ({ q: RealmQuery<RTrack> -> q.beginsWith("path", loc).equalTo("genres.name", tv) })
				TagType.TITLE -> if (loc.isBlank()) ({ q: RealmQuery<RTrack> -> q.equalTo("title", tv) }) else ({ q: RealmQuery<RTrack> -> q.beginsWith("path", loc).equalTo("title", tv) })
				// tv.toInt() runs only when the returned filter is applied, so a non-numeric year
				// throws NumberFormatException at query time rather than here.
				TagType.YEAR -> if (loc.isBlank()) ({ q: RealmQuery<RTrack> -> q.equalTo("album.year", tv.toInt()) }) else ({ q: RealmQuery<RTrack> -> q.beginsWith("path", loc).equalTo("album.year", tv.toInt()) })
				else -> throw IllegalStateException("Cant select by none")
			}

	fun queryTracksOneTag(tt: TagType, tv: String, loc: String): List<XenoEntry> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(oneTagQuery(tt, tv, loc)(realm.where(RTrack::class.java)).findAll()) }
			.map { Entry(it.path) }

	fun queryTracksTwoTags(tt: TagType, tv: String, t2: TagType, v2: String, loc: String): List<XenoEntry> {
		// Both filters are chained on one query, so a repeated tag, and ALBUM followed by YEAR,
		// are rejected before any Realm is opened.
		if (tt == t2) throw IllegalStateException("Bezsensowna kombinacja tagów do double query")
		if (tt == TagType.ALBUM && t2 == TagType.YEAR) throw IllegalStateException("Bezsensowna kombinacja tagów do double query")

		// tt's filter is applied first, then t2's on the same query; with a non-blank loc the
		// prefix condition is simply added twice.
		return Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(oneTagQuery(t2, v2, loc)(oneTagQuery(tt, tv, loc)(realm.where(RTrack::class.java))).findAll()) }.map { Entry(it.path) }
	}

	fun rowsCursor(tt: TagType, loc: String): List<String> {
		// Values are turned into strings inside use, so nothing needs copying before the Realm
		// closes.
		return Realm.getDefaultInstance().use {
			when (tt) {
				// Duplicates are removed case-sensitively and blanks dropped, then sorting ignores
				// case, so "abba" and "ABBA" stay as two entries placed side by side.
				TagType.ARTIST -> it.where(RTrack::class.java).beginsWith("path", loc).findAll().flatMap { it.artist!! }.map { it.name }.distinct().filter { it.isNotBlank() }.sortedBy { it.toLowerCase() }
				// Every track under loc needs an album with an artist list here, and an album
				// title in the next branch, otherwise !! throws.
				TagType.ALBARTIST -> it.where(RTrack::class.java).beginsWith("path", loc).findAll().flatMap { it.album?.artist!! }.map { it.name }.distinct().filter { it.isNotBlank() }.sortedBy { it.toLowerCase() }
				TagType.ALBUM -> it.where(RTrack::class.java).beginsWith("path", loc).findAll().map { it.album?.title!! }.distinct().filter { it.isNotBlank() }.sortedBy { it.toLowerCase() }
				TagType.GENRE -> it.where(RTrack::class.java).beginsWith("path", loc).findAll().flatMap { it.genres!! }.map { it.name }.distinct().filter { it.isNotBlank() }.sortedBy { it.toLowerCase() }
				// Year 0 is skipped; the rest sort as strings, which matches numeric order for
				// four-digit years such as 1999 before 2005.
				TagType.YEAR -> it.where(RTrack::class.java).beginsWith("path", loc).findAll().filterNot { it.album?.year == 0 }.map { it.album?.year.toString() }.distinct().sorted()
				else -> throw IllegalStateException("Bad tag")
			}
		}
	}

	fun columnCursorForRow(colTag: TagType, rowTag: TagType, rowVal: String, loc: String): List<String> {
		// Chooses how one track yields its column values: missing links give an empty string, a
		// missing album gives "-" for YEAR, and any other column tag just repeats rowVal.
		val wartościKolumny: RTrack.() -> List<String> = when (colTag) {
			TagType.ALBUM -> { { listOf(album?.title ?: "") } }
			TagType.ARTIST -> { { artist?.map { it.name } ?: listOf("") } }
			TagType.ALBARTIST -> { { album?.artist?.map { it.name } ?: listOf("") } }
			TagType.GENRE -> { { genres?.map { it.name } ?: listOf("") } }
			TagType.YEAR -> { { listOf(album?.year?.toString() ?: "-") } }
			else -> { { listOf(rowVal) } }
		}

		return Realm.getDefaultInstance().use {
			// Tracks under loc carrying the row value go through the extractor, and the lists are
			// flattened, deduplicated and sorted; row ARTIST "X" with column ALBUM gives the
			// sorted titles of X's albums.
			when (rowTag) {
				TagType.ARTIST -> it.where(RTrack::class.java).beginsWith("path", loc).equalTo("artist.name", rowVal).findAll().map { wartościKolumny(it) }
				TagType.ALBARTIST -> it.where(RTrack::class.java).beginsWith("path", loc).equalTo("album.artist.name", rowVal).findAll().map { wartościKolumny(it) }
				TagType.ALBUM -> it.where(RTrack::class.java).beginsWith("path", loc).equalTo("album.title", rowVal).findAll().map { wartościKolumny(it) }
				TagType.GENRE -> it.where(RTrack::class.java).beginsWith("path", loc).equalTo("genres.name", rowVal).findAll().map { wartościKolumny(it) }
				// rowVal must parse as an integer here.
				TagType.YEAR -> it.where(RTrack::class.java).beginsWith("path", loc).equalTo("album.year", rowVal.toInt()).findAll().map { wartościKolumny(it) }
				else -> throw IllegalStateException("Bad tag")
			}.flatten().distinct().sorted()
		}
	}

	fun queryRandom(ile: Int): List<XenoEntry> =
			Realm.getDefaultInstance().use {
				// Picks are drawn from the live results inside use, so the same track can appear
				// several times.
				it.where(RTrack::class.java).findAll().takeRandom(ile).map { Entry(it.path) }
			}

	fun getRandomAlbums(ile: Int): List<XenoEntry> =
			Realm.getDefaultInstance().use {
				// Each entry opens an ARTIST then ALBUM playlist, using the album's first artist
				// or an empty name.
				it.where(RAlbum::class.java).findAll().takeRandom(ile).map { x ->
					Entry(PlaylistQueried.getPath(TagType.ARTIST, x.artist?.firstOrNull()?.name ?: "", TagType.ALBUM, x.title))
				}
			}

	/**
	 * Copies every never-played track, then draws max of them with repeats: 3 unplayed tracks and
	 * max 10 give 10 entries.
	 */
	fun getUnlistened(max: Int): List<XenoEntry> = Realm.getDefaultInstance().use { realm -> realm.copyFromRealm(realm.where(RTrack::class.java).equalTo("playCount", 0).findAll()) }
			.takeRandom(max).map { Entry(it.path) }


	// Picks the given number of random elements; the same element may be picked more than once
	fun <T> Iterable<T>.takeRandom(ile: Int): Iterable<T> {
		val random = Random()
		// An empty receiver gives an empty list, and a negative ile makes List throw. Each pick
		// walks the iterable through elementAt unless it is a List, and the same element may be
		// picked more than once.
		return if (none()) emptyList() else List(ile) { elementAt(random.nextInt(count())) }
	}

	fun queryAll(): List<XenoEntry> =
			Realm.getDefaultInstance().use {
				it.where(RTrack::class.java).findAll().map { Entry(it.path) }
			}

	/**
	 * Lists a search directory for the pattern, then returns the listed entry whose fn value is
	 * nearest to the pattern by Levenshtein distance.
	 */
	fun getClosesTrack(wzór: String, tag: TagType, fn: XenoEntry.() -> String): XenoEntry? =
			tag.let {
				when (it) {
					// Each search directory is addressed as its base path, "?" and the pattern;
					// ALBARTIST reuses the artist search.
					TagType.ALBUM -> Entry(FSXeno.FSDIR_SEARCH_ALBUM + "?" + wzór).newListFiles()
					TagType.TITLE -> Entry(FSXeno.FSDIR_SEARCH_TRACK + "?" + wzór).newListFiles()
					TagType.ARTIST -> Entry(FSXeno.FSDIR_SEARCH_ARTIST + "?" + wzór).newListFiles()
					TagType.ALBARTIST -> Entry(FSXeno.FSDIR_SEARCH_ARTIST + "?" + wzór).newListFiles()
					TagType.GENRE -> Entry(FSXeno.FSDIR_SEARCH_GENRE + "?" + wzór).newListFiles()
					TagType.YEAR -> TODO()
					TagType.NONE -> Entry(FSXeno.FSDIR_SEARCH_PLAYLIST + "?" + wzór).newListFiles()
				}
			}.list.fold<XenoEntry, Pair<XenoEntry?, Int>>(null to 10000) { akum, x ->
				x.fullInit()
				// Each candidate is fully initialised before fn reads it. The fold starts with no
				// entry at distance 10000, so an empty listing returns null, and only a strictly
				// smaller distance replaces the holder: distances 3, 1, 1 keep the second entry.
				val dist = XenoUtility.getLevenshteinDistance(wzór, x.fn())
				if (dist < akum.second) x to dist else akum
			}.first
}
