/*
 * Collects album covers stored on the device: artwork embedded in an audio file's tag, plus jpg,
 * jpeg or png files in that file's folder. runQuery handles only album queries. getCoverImages
 * starts from the query's path and falls back to a Realm track matched by album and artist. Each
 * stage swallows its own failures, so one stage can still return covers when the other fails.
 */
package pl.dranonia.xenoamp.covers

import android.graphics.Bitmap
import com.orhanobut.logger.Logger
import pl.dranonia.android.KRealm
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileFilter
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.RTrack
import org.jaudiotagger.audio.AudioFileIO
import java.util.Vector

class PluginOkladekLokalnych : PluginOkladekBazowy() {

	override fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		try {
			if (q.type == Typ.ALBUM) {
				Logger.d("[LOCL] looking for album:$q")
				return getCoverImages(q)
			}
		} catch (e: Exception) {
			Logger.e(e, "[OBTR] Local plugin failed for " + q)
		}

		return Vector<InternetowaOkladka>()
	}

	/**
	 * Extensions are compared exactly, so only these three lowercase spellings pass.
	 */
	val filtrPlików = object : XenoFileFilter {
		override fun accept(plik: XenoFile): Boolean {
			var polaczysie = false
			try {
				if (plik.extension == "jpg" || plik.extension == "jpeg" || plik.extension == "png") {
					polaczysie = true
				}
			} catch (th: Throwable) {
				Logger.e(th, "Problem z filterem")
			}
			return polaczysie
		}
	}

	private fun getCoverImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		val returnVector = Vector<InternetowaOkladka>()
		var plik = q.directPath

		if (plik.isNull()) {
			// The album title must match exactly, while the artist name only needs to contain
			// q.artist; the returned track supplies the file.
			val track = KRealm.query<RTrack> {
				it
						.equalTo("album.title", q.album)
						.contains("album.artist.name", q.artist)
			}
			if (track != null) {
				plik = track.file
			}
		}
		//wbudowana
		try {
			if (!plik.isDirectory) {
				val plyt2 = AudioFileIO.read(plik)
				val okladka = plyt2?.tag?.firstArtwork
				if (okladka != null) {
					val bm = okladka.image as Bitmap?
					if (bm != null) {
						val geb = InternetowaOkladka()
						geb.source = "Local"
						geb.url = plik
						geb.height = bm.height
						geb.width = bm.width
						// For example, a 300-pixel-high embedded picture rates 100 only if
						// baseCoverSize is at most 300, otherwise 60.
						val xenbw = if (geb.height >= XenoAmp.baseCoverSize) 100 else 60
						geb.rating = xenbw
						returnVector.add(geb)
					}
				}
			}
		} catch (cx: Exception) {
		}

		//lokalna
		try {
			var folderzAlbume = plik
			// For a track file its parent folder is scanned; a directory path is scanned itself.
			if (!plik.isDirectory) folderzAlbume = plik.parentFile
			val okladkiNaDysku = folderzAlbume.newListFiles(filtrPlików).list
			for (plikOkladki in okladkiNaDysku) {
				val geb = InternetowaOkladka()
				geb.source = PluginOkladekLokalnych.name
				geb.url = plikOkladki as XenoFile
				geb.rating = 80

				// The bitmap is decoded only to read its size and is recycled at once; if decoding
				// fails, even with OutOfMemoryError, the cover is still added without dimensions.
				try {
					val bm = Pokazywacz.bitmapaZXenoFile(plikOkladki as XenoFile)
					if (bm != null) {
						geb.height = bm.height
						geb.width = bm.width
						bm.recycle()
					}
				} catch (err: java.lang.OutOfMemoryError) {
				} catch (cx: java.lang.Exception) {
				}
				returnVector.add(geb)
			}
		} catch (cx: Exception) {
		}

		return returnVector
	}

	companion object {
		var name = "Local"
	}
}
