/*
 * Playable puts a file entry together with track metadata kept in an optional, detached RTrack
 * record. Each property reads through realmTrack and falls back to the entry name, 0 or "" when
 * there is no record. Setters then do nothing. Changes reach the database only when save() is
 * called on the record, as in updateStarRating, incPlayCount and insertIntoRealm. fromTagToRealm
 * and createEmptyRealm build new records, and obróbMenu turns search actions into "prefix?query"
 * paths opened in a browser fragment.
 */
package pl.dranonia.xenoamp.structures

import android.content.Context
import android.os.Bundle
import android.view.Menu
import com.orhanobut.logger.Logger
import io.realm.Realm
import io.realm.RealmList
import io.realm.exceptions.RealmMigrationNeededException
import kotlin.io.use
import pl.dranonia.android.save
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.database.ListenHistory
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RArtist
import pl.dranonia.xenoamp.database.RGenre
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.xenotagger.XenoMetadataRetreiver

abstract class Playable<T>(s: XenoFile) : XenoEntry(s), EntryType.PlayableInterface<T>
{
	override var isDirectory: Boolean = false

	override var realmTrack: RTrack? = null

	/**
	 * A Realm schema migration exception during loading is logged and swallowed, so realmTrack can
	 * stay null and every getter returns its fallback.
	 */
	init {
		try {
			tryFromDb()
		} catch (rmn: RealmMigrationNeededException) {
			Logger.d("Konieczna migracja Realmu!")
		}
	}

	override fun firstLine(): String {
		return title
	}

	override fun secondLine(): String
	{
		return artist
	}

	override fun thirdLine(): String
	{
		return XenoUtility.millisecondsToString(duration.toLong())
	}

	/**
	 * With no record the entry's own name is shown as the title.
	 */
	var title: String
		get() = realmTrack?.title ?: name
		set(value) { realmTrack?.title = value }

	var trackNo: Int
		get() = realmTrack?.trackNo ?: 0
		set(value) { realmTrack?.trackNo = value }

	var discNum: Int
		get() = realmTrack?.discNum ?: 0
		set(value) { realmTrack?.discNum = value }

	var duration: Int
		get() = realmTrack?.duration ?: 0
		set(value) { realmTrack?.duration = value }

	var genres: RealmList<RGenre>
		get() = realmTrack?.genres ?: RealmList()
		set(value) {
			 // Genres are rebuilt by name with duplicates dropped, so ["Rock","Rock","Jazz"]
			 // becomes two new RGenre objects, Rock and Jazz, in first-seen order.
			 realmTrack?.genres = RealmList(*value.map{ it.name }.toSet().map { RGenre(it) }.toTypedArray()) }

	/**
	 * Year, like the album IDs and gain below, lives on the album record, so it is shared by every
	 * track pointing at that album.
	 */
	var year: Int
		get() = realmTrack?.album?.year ?: 0
		set(value) { realmTrack?.album?.year = value }

	var lastPlay: Long
		get() = realmTrack?.lastPlay ?: 0
		set(value) { realmTrack?.lastPlay = value }

	var playCount: Int
		get() = realmTrack?.playCount ?: 0
		set(value) { realmTrack?.playCount = value }

	var mbId: String
		get() = realmTrack?.mbId ?: ""
		set(value) { if (value.length == 36) realmTrack?.mbId = value }

	var albumMbId: String
		get() = realmTrack?.album?.mbId ?: ""
		set(value) { if (value.length == 36) realmTrack?.album?.mbId = value }

	var albumArtistMbId: String
		get() {
			return try {
				// first() throws on an empty artist list, and the catch turns that into "".
				realmTrack?.album?.artist?.first()?.mbId ?: ""
			} catch (e: Exception) {
				""
			}
		}
		set(value) {
			if (value.length == 36)
			{
				// If the album has no artists, first() throws and the list is replaced by one new
				// artist carrying only this ID.
				try {
					val m = realmTrack?.album?.artist?.first()
					m?.mbId = value
				} catch (e: Exception) {
					val a = RArtist(mbId = value)
					realmTrack?.album?.artist = RealmList(a)
				}
			}
		}

	var artistMbId: String
		get() {
			return try {
				realmTrack?.artist?.first()?.mbId ?: ""
			} catch (e: Exception) {
				""
			}
		}
		set(value) {
			if (value.length == 36)
			{
				try {
					val m = realmTrack?.artist?.first()
					m?.mbId = value
				} catch (e: Exception) {
					val a = RArtist(mbId = value)
					realmTrack?.artist = RealmList(a)
				}
			}
		}

	var starRating: Float
		get() = realmTrack?.fiveStarRating ?: 0f
		set(value) { realmTrack?.fiveStarRating = value }

	var percentRating: Float
		get() = realmTrack?.percentRating ?: 0f
		set(value) { realmTrack?.percentRating = value }

	var sTitle: String
		get() = realmTrack?.sTitle ?: ""
		set(value) { realmTrack?.sTitle = value }

	var trackGain: Float
		get() = realmTrack?.trackGain ?: 0f
		set(value) { realmTrack?.trackGain = value }

	var albumGain: Float
		get() = realmTrack?.album?.gain ?: 0f
		set(value) { realmTrack?.album?.gain = value }

	var album: String
		get() = realmTrack?.album?.title ?: ""
		set(value) { realmTrack?.album?.title = value }

	var sAlbum: String
		get() = realmTrack?.album?.sTitle ?: ""
		set(value) { realmTrack?.album?.sTitle = value }

	var artist: String
		get() {
			return try {
				realmTrack?.artist?.first()?.name ?: ""
			} catch (e: Exception) {
				""
			}
		}
		set(value) {
			// Unlike the ID setters there is no length check, and an empty artist list is replaced
			// by a single new artist with this name.
			try {
				val m = realmTrack?.artist?.first()
				m?.name = value
			} catch (e: Exception) {
				val a = RArtist(name = value)
				realmTrack?.artist = RealmList(a)
			}
		}
	open fun updateStarRating(rating: Float)
	{
		// The whole record is saved, so any other unsaved property changes are stored along with
		// the rating.
		this.starRating = rating
		realmTrack?.save()
	}

	fun updateLastPlay()
	{
		// Each play adds a ListenHistory row keyed by path, and the lastPlay field is left
		// unchanged.
		ListenHistory(path=path,date = System.currentTimeMillis()).save()
	}

	fun incPlayCount()
	{
		// With a null record the getter yields 0 and the setter discards 1, so nothing changes.
		this.playCount++
		realmTrack?.save()
	}
	var sArtist: String
		get() {
			return try {
				realmTrack?.artist?.first()?.sName ?: ""
			} catch (e: Exception) {
				""
			}
		}
		set(value) {
			try {
				val m = realmTrack?.artist?.first()
				m?.sName = value
			} catch (e: Exception) {
				val a = RArtist(sName = value)
				realmTrack?.artist = RealmList(a)
			}
		}

	var albumArtist: String
		get() {
			return try {
				realmTrack?.album?.artist?.first()?.name ?: ""
			} catch (e: Exception) {
				""
			}
		}
		set(value) {
			try {
				val m = realmTrack?.album?.artist?.first()
				m?.name = value
			} catch (e: Exception) {
				val a = RArtist(name = value)
				realmTrack?.album?.artist = RealmList(a)
			}
		}

	var sAlbumArtist: String
		get() {
			return try {
				realmTrack?.album?.artist?.first()?.sName ?: ""
			} catch (e: Exception) {
				""
			}
		}
		set(value) {
			try {
				val m = realmTrack?.album?.artist?.first()
				m?.sName = value
			} catch (e: Exception) {
				val a = RArtist(sName = value)
				realmTrack?.album?.artist = RealmList(a)
			}
		}

	open fun getLyrics(): String
	{
		var lyric = ""
		try
		{
			// Any failure while reading tags leaves the result as "".
			val mmr = XenoMetadataRetreiver(this)
			mmr.setMetadataSource()
			lyric = mmr.lyrics
		}catch (e: Exception) {
			//no lyrics :/
		}
		return lyric
	}

	abstract val mediaPath: String
	fun getGain(source: Boolean): Float {
		// true selects the album gain and false the track gain.
		return if (source) albumGain else trackGain
	}
	override fun obróbMenu(parentList: PlaylistFiled, cx: Context, itemid: Int): Boolean {
		when(itemid)
		{
			// Each search item puts a "prefix?query" path under the "dir" key. Navigation happens
			// only when cx is a NewMainActivity, yet the item is still reported as handled.
			R.id.findSimilar -> {
				val sDir = Entry(FSXeno.dirDjSimilar + "?" + artist)
				val bundle = Bundle()
				bundle.putString("dir", sDir.path)
				if (cx is NewMainActivity)
				{
					cx.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment",bundle, true)
				}
				return true
			}
			R.id.menu_repeat_track -> {
				// Toggles between track looping and no action, then refreshes the adapters so the
				// list shows the new state.
				this.action = if (this.action == TrackActions.LOOPTRACK) TrackActions.NONE else TrackActions.LOOPTRACK
				parentList.notifyAdapters()
				return true
			}
			R.id.menu_find_artist -> {
				val querySearch = FSXeno.FSDIR_SEARCH_ARTIST+"?"+this.artist
				val bundle = Bundle()
				bundle.putString("dir", querySearch)
				if (cx is NewMainActivity)
				{
					cx.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment",bundle, true)
				}
				return true
			}

			R.id.menu_find_genre -> {
				// Genres are joined with ", ", so Rock and Jazz give the query "Rock, Jazz".
				val querySearch = FSXeno.FSDIR_SEARCH_GENRE+"?"+this.genresAsString()
				val bundle = Bundle()
				bundle.putString("dir", querySearch)
				if (cx is NewMainActivity)
				{
					cx.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment",bundle, true)
				}
				return true
			}

			R.id.menu_find_album -> {
				val querySearch = FSXeno.FSDIR_SEARCH_ALBUM+"?"+this.album
				val bundle = Bundle()
				bundle.putString("dir", querySearch)
				if (cx is NewMainActivity)
				{
					cx.newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment",bundle, true)
				}
				return true
			}

			else -> { return super.obróbMenu(parentList,cx,itemid) }
		}
	}
	override fun menuCorrector(menu: Menu)
	{
		menu.removeItem(R.id.trackRecurs)
		menu.removeItem(R.id.trackFav)
		menu.removeItem(R.id.trackNoMedia)
		menu.removeItem(R.id.syncIntoDB)
		menu.removeItem(R.id.menuAddPlaylist)

		// Delete stays available only for entries under "/" or "smb:".
		if (!this.isIn("/") && !this.isIn("smb:"))
			menu.removeItem(R.id.menuDelete)

	}

	fun genresAsString(): String
	{
		return realmTrack?.genres?.joinToString(transform = { it.name }) ?: ""
	}

	override fun toString(): String {
		// Disc 1, track 3, title "Song" gives "10003 Song [(classname) path".
		return comboNr.toString() + " " + this.firstLine() + " [(" + this.javaClass.name + ") " + this.path
	}

	/**
	 * Every part is empty, and only the file's path string is stored.
	 */
	fun createEmptyRealm(path: XenoFile)
	{
		val emptyGenres = RealmList<RGenre>()
		val emptyArtist =  RArtist()
		val emptyAlbum = RAlbum(artist = RealmList(emptyArtist))
		realmTrack = RTrack(path = path.path, genres = emptyGenres, album = emptyAlbum, artist = RealmList<RArtist>(RArtist()))
	}

	fun fromTagToRealm(mmr: XenoMetadataRetreiver): RTrack
	{
		mmr.setMetadataSource()
		// Only the first track artist and the first album artist receive MusicBrainz IDs. Artist
		// IDs hash the lowercased name, so "ABBA" and "abba" share an ID.
		val aP = RealmList(*mmr.genres.map { RGenre(it) }.toTypedArray())
		val arp = mmr.artists.map { RArtist(id = fakeId(it), name = it, sName = "", mbId = "") }
		val aap = mmr.albumArtists.map { RArtist(id = fakeId(it), name = it, sName = "", mbId = "") }
		if (arp.isNotEmpty()) arp[0].mbId = mmr.artistMbId
		if (aap.isNotEmpty()) aap[0].mbId = mmr.albumArtistMbId

		var al: RAlbum
		// The album ID hashes the album name together with the parent folder path, so the same
		// album name in two folders yields two albums.
		al = RAlbum(id = fakeIdAlbum(mmr.album, parentFile.path),title = mmr.album, sTitle = mmr.sAlbum,
				artist = RealmList(*aap.toTypedArray()), year = mmr.year, mbId = mmr.albumMbId, gain = mmr.albumGain)

		// A rating of 4.5 becomes rating10 45, truncated. addDate is cut down to a whole day in
		// milliseconds, so 90,000,000 becomes 86,400,000.
		val t = RTrack(path = path, title = mmr.title, sTitle = mmr.sTitle, trackNo = mmr.track, discNum = mmr.discNo,
				duration = mmr.duration, mbId =  mmr.mbId, rating10 = (mmr.rating * 10).toInt(), trackGain = mmr.trackGain,
				addDate = ((System.currentTimeMillis() / 86400000 )* 86400000), artist = RealmList(*arp.toTypedArray()),
				album = al, genres = aP)

		return t
	}

	fun fakeId(a: String) =
		XenoUtility.md5(a.toLowerCase())

	fun fakeIdAlbum(al: String, ar: String) =
		XenoUtility.md5(al.toLowerCase()+ar.toLowerCase())

	fun insertIntoRealm(addOnly: Boolean, altPath: String? = null)
	{
		// altPath, when given, replaces the stored path before saving.
		val path2 = altPath ?: path
		realmTrack?.path = path2
		realmTrack?.save()
	}
	override fun delete(): Boolean {
		// Every stored record with this path is removed in one transaction before the entry itself
		// is deleted.
		Realm.getDefaultInstance().use { realm ->
			realm.executeTransaction {
				it.where(RTrack::class.java).equalTo("path",path).findAll().deleteAllFromRealm()
			}
		}
		return super.delete()
	}

	val comboNr: Int get()
	{
		// A sort key placing disc before track: disc 2, track 3 gives 20003.
		return trackNo + discNum * 10000
	}

	// Loads a detached copy of the stored track for this path
	private fun realmToTrack()
	{
		// The copy stays usable after the Realm is closed by use. With no matching path,
		// realmTrack becomes null.
		realmTrack = Realm.getDefaultInstance().use { realm ->
			realm.where(RTrack::class.java).equalTo("path", path).findFirst()?.let { realm.copyFromRealm(it) }
		}
	}

	companion object
	{
		fun genresToArray(lista: String?): RealmList<RGenre>
		{
			val set = HashSet<String>()
			if (lista != null)
			{
				// The separator is whichever of ',' and ';' occurs more often, and a tie picks
				// ';'. So "Rock, Pop; Jazz" splits on ';' into "Rock, Pop" and "Jazz". Duplicates
				// collapse through the HashSet, and an empty string yields one empty genre.
				val cntComa = lista.count { it == ',' }
				val cntSemiColon = lista.count { it == ';' }

				val splitChar = if (cntComa > cntSemiColon) "," else ";"
				for (rtrim in lista.split(splitChar).map { it.trim() })
				{
					set.add(rtrim)
				}
				return RealmList(*set.map{ RGenre(it) }.toTypedArray())
			}

			return RealmList()
		}
	}
}
