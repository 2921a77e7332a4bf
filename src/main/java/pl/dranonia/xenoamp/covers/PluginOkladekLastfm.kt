/*
 * Fetches artist pictures or album covers from Last.fm and turns them into rated
 * InternetowaOkladka entries. runQuery waits 250 ms, then sends artist queries to getArtistImages
 * and album queries to getCoverImages. Any other type, or an exception, yields an empty Vector.
 * Both helpers map Last.fm size labels to fixed square dimensions and a rating. They keep only
 * entries that got a URL, which happens just for huge, extralarge and mega.
 */
package pl.dranonia.xenoamp.covers

import com.orhanobut.logger.Logger
import pl.dranonia.clients.lastfm.LastFmArtistResponse
import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.helper.obtainAlbumMbid
import java.util.Vector

class PluginOkladekLastfm : PluginOkladekBazowy() {

	override fun runQuery(q: KwerendaGraficzna): Vector<InternetowaOkladka> {

		try {
			Thread.sleep(250)

			if (q.type == Typ.ARTIST) {
				Logger.d("[LAFM] looking for artist:$q")
				return getArtistImages(q)
			}

			if (q.type == Typ.ALBUM) {
				Logger.d("[LAFM] looking for album:$q")
				return getCoverImages(q)
			}
		} catch (e: Exception) {
			Logger.e(e, "[OBTR] Last.fm plugin failed for $q")
		}

		return Vector()
	}

	private fun getCoverImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {

		val rv = Vector<InternetowaOkladka>()

		try {
			// A mbid on the query wins; only when it is blank are candidate album ids looked up
			// from title, album and artist, and each id is then fetched in turn.
			val ids = if (!q.mbid.isBlank()) listOf(q.mbid) else obtainAlbumMbid(q.title, q.album, q.artist)
			ids.forEach {
				val data = LastfmParser.getAlbum("", "", it
				)
				val images = data?.album?.image ?: emptyList()

				// small, medium, large and unrecognised sizes leave url empty, so their entries
				// are built but never added; for example small, large and extralarge yield one
				// 400x400 cover rated 100.
				for (imgInfo in images) {
					val size = imgInfo.size
					var url = ""
					val ok = InternetowaOkladka()
					when (size) {
						"small" -> {
							ok.rating = 0
							ok.height = 32
							ok.width = 32
						}
						"medium" -> {
							ok.rating = 0
							ok.height = 64
							ok.width = 64
						}
						"large" -> {
							ok.rating = 0
							ok.height = 126
							ok.width = 126
						}
						"huge" -> {
							ok.rating = 50
							ok.height = 252
							ok.width = 252
							url = imgInfo.text
						}
						"extralarge" -> {
							ok.rating = 100
							ok.height = 400
							ok.width = 400
							url = imgInfo.text
						}
						"mega" -> {
							ok.rating = 100
							ok.height = 500
							ok.width = 500
							url = imgInfo.text
						}
					}

					ok.source = "last.fm"
					if (!XenoUtility.isEmpty(url)) {
						ok.setUrl(url)
						ok.contentDescription = q.description
						rv.add(ok)
					}
				}
			}
		} catch (e: Exception) {
			// An exception ends the loop over ids, but covers added before it are still returned.
			Logger.d("[LAFM] Problem z albumem z lastfm")
		}

		return rv
	}

	private fun getArtistImages(q: KwerendaGraficzna): Vector<InternetowaOkladka> {
		val rv = Vector<InternetowaOkladka>()

		var artistData: LastFmArtistResponse? = null
		try {
			if (!XenoUtility.isEmpty(q.mbid)) {
				artistData = LastfmParser.getArtist("", q.mbid)
			}
			// The name lookup runs only when the mbid lookup was skipped or gave null; an
			// exception from the mbid lookup skips it too.
			if (artistData == null) {
				artistData = LastfmParser.getArtist(q.artist, "")
			}
		} catch (e: Exception) {
			Logger.d("[LAFM] Last.fm problem z obrazem artysty!")
		}

		val images = artistData?.artist?.image ?: return rv
		for (imgInfo in images) {

			val size = imgInfo.size
			var url = ""
			val ok = InternetowaOkladka()
			// Artist ratings climb more evenly than album ones, with huge scoring 80 here against
			// 50 for albums.
			when (size) {
				"small" -> {
					ok.rating = 10
					ok.height = 32
					ok.width = 32
				}
				"medium" -> {
					ok.rating = 20
					ok.height = 64
					ok.width = 64
				}
				"large" -> {
					ok.rating = 30
					ok.height = 126
					ok.width = 126
				}
				"huge" -> {
					ok.rating = 80
					ok.height = 252
					ok.width = 252
					url = imgInfo.text
				}
				"extralarge" -> {
					ok.rating = 90
					ok.height = 400
					ok.width = 400
					url = imgInfo.text
				}
				"mega" -> {
					ok.rating = 100
					ok.height = 500
					ok.width = 500
					url = imgInfo.text
				}
			}

			ok.source = "last.fm"
			if (!XenoUtility.isEmpty(url)) {
				ok.setUrl(url)
				ok.contentDescription = q.description
				rv.add(ok)
			}
		}
		return rv
	}

	companion object {
		var name = "Last.fm"
	}
}
