/*
 * Wraps a track from a Google music library as a Playable backed by a JsonGoogleItem model. The
 * model arrives through the second constructor or through obtainModel, and convertForeignToRealm
 * then copies its fields into the track fields, so it should run after the model is set. mediaPath
 * asks PlayClient for a stream URL on every read, and the cover query uses an album art path
 * derived from the model.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import pl.dranonia.clients.gmusic.JsonGoogleItem
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.helper.XenoUtility

class PlayableGoogle: Playable<JsonGoogleItem>
{
	override var model: JsonGoogleItem? = null

	/**
	 * The lambda takes the URL of the model's first album art reference and falls back to an empty
	 * path when the model, the list, its first element or the URL is null.
	 */
	private val aaUrl: XenoFile by LateinitPlayableModel(this, {XenoFile(it?.albumArtRef?.getOrNull(0)?.url ?: "")})

	constructor(s: XenoFile) : super(s)
	{
	}

	constructor(s: XenoFile, model: JsonGoogleItem?) : this(s)
	{
		this.model = model
	}

	companion object
	{
		fun toXenoPath(song: JsonGoogleItem): XenoFile
		{
			// Prefers trackId; only when it is empty does the path end in nidOrId, giving the
			// Google entry directory, "?", then nidOrId.
			if (XenoUtility.isEmpty(song.trackId))
			{
				return XenoFile(FSGoogle.dirServiceGoogleTEntry + "?" + song.nidOrId)
			}
			else
			{
				return XenoFile(FSGoogle.dirServiceGoogleTEntry + "?" + song.trackId)
			}
		}
	}

	override fun convertForeignToRealm()
	{
		// Runs before the null check, so an empty record is created even when no model is set.
		createEmptyRealm(this)

		if (model != null)
		{
			val theModel = model!!

			artist = theModel.artist
			sArtist = theModel.artist
			// Album artist falls back to artist when null or empty, while sAlbumArtist keeps the
			// raw value.
			albumArtist = if (theModel.albumArtist.isNullOrEmpty()) {theModel.artist} else {theModel.albumArtist}
			sAlbumArtist = theModel.albumArtist
			album = theModel.album
			sAlbum = theModel.album
			title = theModel.title
			sTitle = theModel.title
			genres = Playable.genresToArray(theModel.genre)
			trackNo = theModel.trackNumber
			duration = theModel.durationMillis.toInt()
			discNum = theModel.discNumber
			year = theModel.year
			percentRating = theModel.rating.toFloat()
			playCount = theModel.playCount
		}
	}

	override fun createXGQ(): KwerendaGraficzna
	{
		return KwerendaGraficzna.forPlayable(this, aaUrl, true, false, false)
	}

	override val mediaPath: String
		get()
		{
			val query = justQuery

			// Stays empty when the client is not authorized or the lookup throws.
			var googlePath = ""

			try
			{
				if (PlayClient.isAuthorized())
				{
					googlePath = PlayClient.getStreamUrl(query)
					Logger.d("Mamy googlePath:" + googlePath)
				}
			}
			catch (e: Exception)
			{
				// Only an exception whose message contains 403 posts the not-authorized error
				// event; every exception is logged.
				if (e.message != null && e.message!!.contains("403"))
				{
					run { EventBus.getDefault().post(EventKomunikatuBledu(R.string.errorGoogleNotAuth)) }
				}
				Logger.d("Problem:", e)
			}
			return googlePath
		}

	override fun dajTypBazy(): StorageType
	{
		return StorageType.MAIN
	}
	override fun menuCorrector(menu: Menu)
	{
		super.menuCorrector(menu)

		// The playlist cache entry is removed only for queries starting with T; the two entries
		// below are removed for every Google track.
		if (justQuery.startsWith("T"))
		{
			menu.removeItem(R.id.playlistCache)
		}
		menu.removeItem(R.id.trackTagEdit)
		menu.removeItem(R.id.showInFolder)
	}

	override fun obtainModel()
	{
		if (PlayClient.isAuthorized())
		{
			// Searches the full song list for the item whose trackId equals justQuery; when not
			// authorized, model keeps its previous value.
			val songa = PlayClient.findInResponse<JsonGoogleItem>({ s -> PlayClient.getAllSongs(null) },
				{ (it.trackId == justQuery) })

			model = songa
		}
	}

	override fun description() : String
	{
		return ""
	}
}
