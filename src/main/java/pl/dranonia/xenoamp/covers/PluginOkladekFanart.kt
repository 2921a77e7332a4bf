/*
 * Fetches fanart.tv images for a query and turns them into InternetowaOkladka entries tagged with
 * this plugin's name. After a 250 ms pause, runQuery branches on the query type. Artists get the
 * background images found by MusicBrainz id, and albums get the covers listed under each
 * release-group id. Any other type, or any exception that reaches runQuery, gives an empty Vector.
 */
package pl.dranonia.xenoamp.covers

import com.orhanobut.logger.Logger
import java.util.Vector
import pl.dranonia.clients.fanart.FanartImage
import pl.dranonia.clients.fanart.FanartParser
import pl.dranonia.clients.musicbrainz.MBParser
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.helper.obtainAlbumReleaseGroup

/**
 * Fanart.tv plugin
 */
class PluginOkladekFanart : PluginOkladekBazowy() {
	companion object {
		var name = "Fanart.tv"
	}

	override fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		try {
			Thread.sleep(250)
			if (q.type === Typ.ARTIST) {
				Logger.d("[FANA] looking for artist:" + q)
				return getArtistImages(q)
			} else if (q.type === Typ.ALBUM) {
				Logger.d("[FANA] looking for album:" + q)
				return getCoverImages(q)
			}
		} catch (e: Exception) {
			Logger.e(e, "[OBTR] Fanart plugin failed for " + q)
		}

		return Vector()
	}

	private fun getArtistImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		val art = Vector<InternetowaOkladka>()
		val ids: Vector<String>

		// A non-empty mbid on the query skips the name search, so only that one id is queried.
		ids = if (q.mbid == null || q.mbid!!.isEmpty()) {
			MBParser.findArtistIds(q.artist)
		} else {
			val s = Vector<String>()
			s.add(q.mbid)
			s
		}

		for (mbid in ids) {
			// Errors are caught for each id, so one failing lookup drops only that artist's
			// images.
			try {
				val resp = FanartParser.getArtist(mbid)
				if (resp != null) {
					val at = resp.artistbackground
					if (at != null) obrazkiNaIC(art, at)
				}
			} catch (e: Exception) {
				Logger.d("[FANA] Couldn't find image for " + mbid)
			}

		}

		return art
	}

	private fun getCoverImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		val art = Vector<InternetowaOkladka>()
		val ids = obtainAlbumReleaseGroup(q.title, q.album, q.artist)
		// There is no per-id catch here, so one failing album lookup aborts the whole search and
		// runQuery then returns an empty Vector.
		for (mbid in ids) {
			val resp = FanartParser.getAlbum(mbid)
			if (resp != null) {
				val ev = resp.albums
				if (ev != null) {
					val es = ev.entries
					for ((_, value) in es) {
						val at = value.albumcover
						if (at != null) obrazkiNaIC(art, at)
					}
				}
			}
		}
		return art
	}

	private fun obrazkiNaIC(gdzie: Vector<InternetowaOkladka>, obr: Array<FanartImage>) {
		for (o in obr) {
			val i = InternetowaOkladka()
			i.source = name
			i.url = XenoFile(o.url)
			i.rating = if (o.likes == 0) 70 else 95 // fanart images start rated well
			// The single size value fills both width and height, so each image is recorded as
			// square.
			i.height = o.size
			i.width = o.size
			gdzie.add(i)
		}
	}
}
