package pl.dranonia.xenoamp.structures

import android.view.Menu
import io.realm.RealmList
import java.io.IOException
import jwbroek.cuelib.CueParser
import jwbroek.cuelib.CueSheet
import jwbroek.cuelib.TrackData
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileInputStream
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.database.RArtist

/**
 * Manages trackData for it's track!
 */
class PlayableCue (s:XenoFile) : Playable<CueSheet>(s) {
	constructor(s:XenoFile, sheet:CueSheet) : this(s) {
		model = sheet
	}

	/**
	 * Stays -1 until convertForeignToRealm finds this track's index 1.
	 */
	var początek:Int = -1/** indeks 1 ścieżki == czas rozpoczęcia audio*/
		internal set
	override var model:CueSheet? = null
	private var trackData:TrackData? = null

	override fun convertForeignToRealm() {
		// A track's library row (play count, rating) is kept: the sheet's values go into it.
		if(realmTrack == null) createEmptyRealm(this)

		(model)?.let {
			var next:TrackData? = null

			if(trackData==null) {
				// The query part of the path is the track number; a non-numeric query throws here.
				val numerUtworu = justQuery.toInt()
				it.allTrackData.forEach {
					if(it.number == numerUtworu) trackData = it
					// The following track only bounds this track's duration; the last track has no
					// next, so its duration keeps the createEmptyRealm value.
					if(it.number == numerUtworu+1) next = it
				}
			}

			trackData?.let {td ->
				trackNo = td.number
				// Its own artist record: the library's row may hold one "" record as the track's and the album's artist
				realmTrack?.artist = RealmList(RArtist(name = td.performer?:""))
				title = td.title?:""
				genres = genresToArray(it.genre)
				albumArtist = it.performer?:""
				album = it.title?:""
				year = it.year
				początek = getIndex1Millist(td)
			}
			// Duration runs up to the next track's index 1, e.g. 250000 − 190000 = 60000 ms.
			next?.let { nt ->
				duration = getIndex1Millist(nt) - początek
			}
		}
	}

	@Throws(IOException::class)
	override fun obtainModel() {
		XenoFileInputStream(XenoFile(withoutQuery)).use { inputStream ->
			model = CueParser.parse(inputStream)
		}
	}

	override val mediaPath: String
		get() {
			// A track found in the library (tryFromDb) is created without its sheet, which is read here all the same.
			if(trackData == null) { created = false; fullInit() }
			return trackData?.let {
				// The audio file named in the sheet is resolved against the cue file's directory.
				XenoFile(parentFile, it.parent.file).path
			}?:""
		}

	override fun menuCorrector(menu: Menu) {
		super.menuCorrector(menu)
		menu.removeItem(R.id.playlistCache)
		menu.removeItem(R.id.trackTagEdit)
		menu.removeItem(R.id.showInFolder)
	}

	override fun createXGQ(): KwerendaGraficzna {
		val x  = KwerendaGraficzna.forPlayable(this, XenoFile(), permanent = false, tagowalne = true, browsowalne = true)
		return x
	}

	override fun dajTypBazy(): XenoEntry.StorageType = XenoEntry.StorageType.NONE

	override fun description():String = ""

	companion object {
		/** Start of index 1 in milliseconds (cue frames are 1/75 s). */
		fun getIndex1Millist(trackData:TrackData):Int {
			trackData.indices.forEach {
				// e.g. 4500 frames / 75 = 60 s = 60000 ms.
				if(it.number == 1) return (it.position.totalFrames/75f*1000f).toInt()
			}
			// A track without index 1 is treated as starting at 0.
			return 0
		}
	}
}
