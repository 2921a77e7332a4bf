/*
 * Wraps one song entry from a Subsonic server as a playable item. The Child model is either passed
 * to the constructor or fetched by obtainModel using justQuery. convertForeignToRealm then copies
 * its tags into the item's own fields, and the cover id, cover URL and extension are derived from
 * it through LateinitPlayableModel. Each remote action (stream URL, lyrics, rating, song lookup)
 * builds a fresh SubsonicClient from this item.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import nl.komponents.kovenant.task
import pl.dranonia.clients.subsonic.SubsonicClient
import pl.dranonia.clients.subsonic.SubsonicException
import pl.dranonia.clients.subsonic.rest.Child
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.helper.XenoUtility

class PlayableSubsonic : Playable<Child> {
	override var model: Child? = null

	private val iconId by LateinitPlayableModel(this) { it?.coverArt ?: "" }

	private val iconUrl by LateinitPlayableModel(this) { SubsonicClient(this).getIconUrlByid(iconId) }

	override val extension: String by LateinitPlayableModel(this) { it?.suffix ?: "" }

	constructor(s: XenoFile) : super(s) { }

	/**
	 * The path joins the server address, the Subsonic entry marker and the song id, and the given
	 * Child becomes the model.
	 */
	constructor(c: Child, serv: String) : this(XenoFile(serv + FSsubsonic.FSDIR_SUBSONIC_TENTRY + c.id)) {
		model = c
	}

	override fun convertForeignToRealm() {
		createEmptyRealm(this)
		model?.let {
			album = it.album
			artist = it.artist
			albumArtist = it.artist
			// Subsonic reports duration in seconds, so 215 becomes 215000 ms.
			duration = it.duration * 1000
			genres = genresToArray(it.genre)
			title = it.title
			trackNo = it.track
			year = it.year
			sTitle = it.title
			discNum = it.discNumber

			this.starRating = if (it.starred.isBlank()) 0f else 1f
			// A nonzero userRating overrides the starred value, scaled to 0..1: rating 4 gives
			// 0.8, while rating 0 keeps 1 if starred, else 0.
			this.starRating = if (it.userRating == 0) starRating else it.userRating/5f
		}
	}

	override fun updateStarRating(f: Float) {
		super.updateStarRating(f)
		// Server calls run in a background task, and a failed client creation abandons them
		// quietly. Rating and star are sent separately, so one failing doesn't stop the other:
		// f=0.6 sends rating 3 and star true, f=0 sends 0 and unstars.
		task {
			val subsonicClient = try {
				SubsonicClient(this)
			} catch (e: Exception) {
				return@task
			}
			try {
				subsonicClient.setRating(justQuery, (f * 5).toInt())
			} catch (e: Exception) {}
			try {
				subsonicClient.star(justQuery, f != 0F)
			} catch (e: Exception) {}
		}
	}

	@Throws(SubsonicException::class)
	override fun obtainModel() {
		model = SubsonicClient(this).getSongById(justQuery)
	}

	override fun createXGQ(): KwerendaGraficzna {
		val artwork = try {
			XenoFile(iconUrl)
		} catch (e: Exception) {
			// Any failure building the cover file falls back to an empty XenoFile.
			XenoFile()
		}
		return KwerendaGraficzna.forPlayable(this, artwork, true, false, false)
	}

	override fun dajTypBazy(): StorageType {
		val matches = AdapterKredenszjali.findLongestMatch(this)
		// MAIN only when a matching entry exists and has sync set.
		return if (matches == null) StorageType.NONE else if (matches.sync) StorageType.MAIN else StorageType.NONE
	}

	override val mediaPath: String
		get() {
			var u = ""
			try {
				// Any client failure yields an empty path.
				u = SubsonicClient(this).getStreamUrlByid(justQuery)
			} catch (e: Exception) {}
			return u
		}

	override fun getLyrics(): String
		{
			try {
				val subsonicClient = SubsonicClient(this)
				val lyrics = subsonicClient.getLyrics(artist, title)
				if (!XenoUtility.isEmpty(lyrics.content)) return lyrics.content
			} catch (e: SubsonicException) {}
			return ""
		}

	override fun description(): String = ""

	override fun menuCorrector(menu: Menu) {
		super.menuCorrector(menu)
		menu.removeItem(R.id.showInFolder)
		menu.removeItem(R.id.trackTagEdit)
	}
}
