/*
 * Represents an internet radio station built around a XenoStation model. Its path is the radio
 * marker, "?" and either a station id or a stream URL. obtainModel fetches the station by
 * justQuery and keeps the first full entry. The display lines and description are built from the
 * station's location, language, tags and website. mediaPath parses the station's streams string
 * into one playable path.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import com.orhanobut.logger.Logger
import pl.dranonia.clients.xenoradio.XenoRadioClient
import pl.dranonia.clients.xenoradio.XenoStation
import pl.dranonia.io.FSXenoRadio
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class PlayableXenoRadio : Playable<XenoStation> {
	override var model: XenoStation? = null

	private val allUrls: String by LateinitPlayableModel(this) { it?.streams ?: "" }

	val artwork: XenoFile by LateinitPlayableModel(this) { XenoFile(it?.image ?: "") }

	constructor(path: XenoFile) : super(path)

	constructor(wzór: XenoStation) : this(XenoFile(FSXenoRadio.FSDIR_RADIO_TENTRY + "?" + wzór.id)) {
		model = wzór
	}

	constructor(scUrl: String) : this(XenoFile(FSXenoRadio.FSDIR_RADIO_TENTRY + "?" + scUrl))

	public override fun firstLine(): String = model?.name ?: name

	public override fun secondLine(): String {
		var res = ""
		model?.let {
			// Each non-blank field gets its symbol prefix, and the parts are joined with no
			// separator.
			if (!it.country.isNullOrBlank()) res += "\u2691${it.country}"
			if (!it.city.isNullOrBlank()) res += "\uD83C\uDF06${it.city}"
			if (!it.language.isNullOrBlank()) res += "\uD83D\uDC45${it.language}"
		}
		return res
	}

	override fun description(): String {
		var result = ""
		model?.let {
			result = it.tags
			// Tags come first, then description and website, each after a blank line.
			if (it.description.isNotBlank()) result += "\n\n" + it.description
			if (it.website.isNotBlank()) result += "\n\n" + it.website
		}
		return result
	}

	override fun convertForeignToRealm() {
		createEmptyRealm(this)
		model?.let {
			sTitle = it.name
		}
	}

	override fun menuCorrector(menu: Menu) {
		super.menuCorrector(menu)
		with(menu) {
			removeItem(R.id.showInFolder)
			removeItem(R.id.trackTagEdit)
			removeItem(R.id.findSimilar)
			removeItem(R.id.menu_find_artist)
			removeItem(R.id.menu_find_album)
		}
	}

	override fun obtainModel() {
		// Throws when the lookup returns no full entry.
		model = XenoRadioClient.getStationById(justQuery).full?.first() ?: throw Exception()
	}

	override fun thirdLine(): String = "Radio"

	override fun dajTypBazy(): StorageType = StorageType.NONE

	override fun createXGQ(): KwerendaGraficzna {
		return KwerendaGraficzna.forStream(this, artwork)
	}

	override val mediaPath: String
		get() {
			// drop the list's leading and trailing wrapper characters
			if (allUrls.length < 3) return ""
			// Removes two leading characters and one trailing, so anything shorter than 3
			// characters has nothing to parse.
			val allUrls = allUrls.substring(2, allUrls.length - 1)

			var out = ""

			// Entries are split on commas and stripped of spaces and single quotes. Each entry
			// overwrites out, so the result is the last stream, or the last existing file of the
			// last playlist.
			allUrls.split(",").forEach {
				val rm = it.trim { c -> c == ' ' || c == '\'' }
				val plik = XenoFile(rm)
				// pls and any m3u-prefixed extension, such as m3u8, are expanded into their listed
				// files.
				if (plik.extension == "pls" || plik.extension.startsWith("m3u")) {
					Logger.d("Playlistę ${it}")
					plik.newListFiles().list.forEach {
						if (it.exists) out = it.path
					}
				} else {
					Logger.d("Mamy stream ${it}")
					out = plik.path
				}
			}

			return out
		}
}
