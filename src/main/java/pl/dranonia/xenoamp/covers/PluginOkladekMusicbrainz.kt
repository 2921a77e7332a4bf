/*
 * Finds front covers on the Cover Art Archive by MusicBrainz release id. runQuery uses the query's
 * mbid when present, otherwise it gathers covers for every id that obtainAlbumMbid returns.
 * findCoversOnCoverArchive fetches the release JSON, keeps front images at rating 100, and pauses
 * 250 ms after each request.
 */
package pl.dranonia.xenoamp.covers

import com.orhanobut.logger.Logger
import org.json.JSONArray
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.helper.obtainAlbumMbid
import java.io.IOException
import java.util.Vector

class PluginOkladekMusicbrainz : PluginOkladekBazowy() {

	override fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		val mbid = q.mbid

		try {
			if (!XenoUtility.isEmpty(mbid)) {
				// use mbid from query
				Logger.d("[MBRA] looking for:$q")
				return findCoversOnCoverArchive(mbid)
			}

			val ids = obtainAlbumMbid(q.title, q.album, q.artist)
			val returnVector = Vector<InternetowaOkladka>()
			ids.forEach { returnVector.addAll(findCoversOnCoverArchive(it)) }
			return returnVector
		} catch (e: Exception) {
			Logger.e(e, "[OBTR] MB plugin failed for $q")
		}

		return Vector()
	}

	private fun findCoversOnCoverArchive(mbid: String): Vector<InternetowaOkladka> {
		var returnVector = Vector<InternetowaOkladka>()
		val adres = "http://coverartarchive.org/release/$mbid"

		try {
			var fullText = XenoFile(adres).text;
			if (fullText.startsWith("See:")) {
				val newLocation = fullText.substring(5)
				fullText = XenoFile(newLocation).text;
			}
			// Parsing starts at the first "[", the images array; with none, substring(-1) throws
			// and the generic handler logs it.
			val indexstart = fullText.indexOf("[")
			val jsonfiles = fullText.substring(indexstart)
			if (jsonfiles != null) {
				val jafiles = JSONArray(jsonfiles)
				for (i in 0 until jafiles.length()) {
					val f = jafiles.getJSONObject(i);
					// getString turns a JSON boolean into "true" or "false", so parseBoolean reads
					// either form.
					val czyFront = java.lang.Boolean.parseBoolean(f.getString("front"))
					if (!czyFront) continue;
					val geb = InternetowaOkladka()
					val imageUrlString: String = f.getString("image")
					val imageUrl = XenoFile(imageUrlString)
					geb.url = imageUrl
					geb.rating = 100
					geb.source = name
					returnVector.add(geb)
				}
			} else {
				Logger.d("[MBRA] Not found:$mbid")
			}
		} catch (notFound: IOException) {
			Logger.d("[MBRA] Brak okładki dla ${mbid}");
		} catch (urlError: Exception) {
			Logger.e(urlError, "[MBRA] Problem z zapytaniem:$adres")
		}
		// The pause runs after failures too, so n ids cost at least n times 250 ms.
		try {
			Thread.sleep(250)
		} catch (e: InterruptedException) {
		}
		return returnVector
	}

	companion object {
		var name = "MusicBrainz"
	}
}
