/*
 * Scrapes web pages for cover images. runQuery queries the cover search page only for album
 * queries, then always runs a Google image search, and appends both lists in that order. Each
 * scraper catches its own exceptions and returns whatever it had gathered, so a failing source
 * only adds fewer entries or none.
 */
package pl.dranonia.xenoamp.covers

import android.net.Uri
import com.orhanobut.logger.Logger
import java.util.Vector
import org.jsoup.Jsoup
import pl.dranonia.io.XenoFile
import pl.dranonia.net.Rest

/**
 * Internet plugin
 */
class PluginOkladekInternet : PluginOkladekBazowy() {
	companion object {
		var name = "Internet"
			/**
			 * With the private setter, other code can read the name stamped on results but cannot
			 * change it.
			 */
			private set
	}

	override fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		val art = Vector<InternetowaOkladka>()
		if (q.type === Typ.ALBUM) {
			try {
				art.addAll(sloth(q.album, q.artist))
			} catch (e: Exception) {
			}

		}
		try {
			art.addAll(gógiel(q.query))
		} catch (e: Exception) {
		}

		return art
	}

	fun sloth(album: String, artist: String): Vector<InternetowaOkladka> {
		val art = Vector<InternetowaOkladka>()
		try {
			val sl = Jsoup.connect("http://covers.slothradio.com/?adv=&artist=" + Uri.encode(artist, "UTF-8") + "&album=" + Uri.encode(album, "UTF-8"))
			val doc = sl.get()
			val els = doc.select("div")
			for (e in els) {
				val cover = e.attr("class")
				// Only divs whose class begins with album count as results. Their img src and alt
				// become the url and description, and each is rated 75.
				if (cover.startsWith("album")) {
					val link = e.select("img")
					val url = link.attr("src")
					val alt = link.attr("alt")
					art.add(InternetowaOkladka(url = XenoFile(url), contentDescription = alt, rating = 75, source = name))
				}
			}
		} catch (e: Exception) {
		}

		return art
	}

	fun gógiel(query: String): Vector<InternetowaOkladka> {
		val art = Vector<InternetowaOkladka>()
		try {
			val doc = Jsoup.parse(
					Rest.getResponse("GET",
					                 "http",
					                 "www.google.com",
					                 "/search",
					                 hashMapOf("tbm" to "isch", "q" to query, "tbs" to "isz:m,tbs=imgo:1"),
					                 hashMapOf("User-Agent" to "Lynx/2.8.8dev.9 libwww-FM/2.14 SSL-MM/1.4.1 GNUTLS/2.10.5")
					                ).body)

			val els = doc.select("img")
			for (e in els) {
				val link = e.attr("src")
				// Only img tags whose src contains the thumbnail path checked here are kept. Each
				// is sized 120x120 and rated 30, below the 75 given to the other source.
				if (link.contains("gstatic.com/images")) {
					art.add(InternetowaOkladka(width = 120, height = 120, url = XenoFile(link), rating = 30, source = name))
				}
			}
		} catch (e: Exception) {
			Logger.e(e, "Problem searching on Google")
		}

		return art
	}
}
