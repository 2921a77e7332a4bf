/*
 * Realm-stored track record keyed by its file path. It holds tag data, play statistics and links
 * to genre, artist and album objects. Rating and sort position are derived from stored fields.
 */
package pl.dranonia.xenoamp.database

import io.realm.RealmList
import io.realm.RealmModel
import io.realm.annotations.PrimaryKey
import io.realm.annotations.RealmClass
import pl.dranonia.io.XenoFile

@RealmClass
open class RTrack(@PrimaryKey var path: String="", var title: String="", var sTitle: String="",
				  var trackNo:Int=0, var discNum: Int=0, var duration: Int=0,
				  var mbId: String="", var genres: RealmList<RGenre>?= RealmList(), var rating10: Int=0,
				  var trackGain: Float = 0.0f, var lastPlay: Long = 0, var addDate: Long = 0, var playCount: Int =0,
				  var artist: RealmList<RArtist>?= RealmList(), var album: RAlbum? = RAlbum()): RealmModel {

	/**
	 * Disc number is weighted by 10000 so sorting goes by disc, then by track: disc 2, track 5
	 * gives 20005.
	 */
	val comboNr:Int get() = trackNo + 10000*discNum

	val file: XenoFile get() = XenoFile(path)

	/**
	 * Reads from rating10 on a 0 to 10 scale, so 7 reads as 3.5 stars. The setter truncates, so
	 * 3.7 stars stores 7.
	 */
	var fiveStarRating: Float
		get() = rating10/2.0f
		set(gwiazdki) { rating10 = (gwiazdki*2).toInt() }

	/**
	 * Maps rating10 onto a 0 to 1 fraction, so 7 reads as 0.7. Setting 0.75 truncates to 7.
	 */
	var percentRating: Float
		get() = rating10/10.0f
		set(procent) { rating10 = (procent*10).toInt() }

}
