/*
 * Wraps a Spotify track as a Playable whose path is the Spotify track directory, "?" and the track
 * id. Its record is filled from a model that is either set by a constructor or fetched with
 * justQuery in obtainModel. Its mediaPath is the entry path itself, and rating changes are passed
 * to SpotifyClient.saveTrack in a background task.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu

import nl.komponents.kovenant.task

import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.clients.spotify.SpotifyTrack
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class PlayableSpotify(path: XenoFile) : Playable<SpotifyTrack>(path) {

    override var model: SpotifyTrack? = null

    constructor(wzór:SpotifyTrack):this(XenoFile("${FSSpotify.FSDIR_SPOTIFY_TENTRY}?${wzór.id}")){
        model=wzór
    }

    override fun convertForeignToRealm() {
        createEmptyRealm(this)

        model?.apply {
            // Only the first listed artist is used. An empty list makes get(0) throw, and that is
            // caught and turned into an empty name.
            artist=try {
                artists?.get(0)?.name
            } catch (e: Exception) {
                ""
            } ?:""
            albumArtist=artist
            this@PlayableSpotify.album=album?.name ?:""

            discNum=disc_number
            duration=duration_ms
            title=name
            trackNo=track_number

            sTitle=name
        }
    }

    override fun obtainModel() {
        model= SpotifyClient.getTrack(justQuery)
    }

    override fun updateStarRating(f: Float) {
        task {
            // Positive ratings pass true, while zero or negative ratings pass false.
            SpotifyClient.saveTrack(justQuery,(f>0))
        }
        super.updateStarRating(f)
    }

    override fun dajTypBazy(): XenoEntry.StorageType {
        AdapterKredenszjali.findLongestMatch(this)?.let {
            if (it.sync) return XenoEntry.StorageType.MAIN
        }

        return XenoEntry.StorageType.NONE
    }

    /**
     * Uses the first album image; a missing image list, or one that makes get(0) throw, gives an
     * empty path.
     */
    val artwork:XenoFile by LateinitPlayableModel(this) { track: SpotifyTrack? -> XenoFile(try { track?.album?.images?.get(0)?.url ?: "" } catch (e: Exception) { "" }) }

    override fun createXGQ(): KwerendaGraficzna = KwerendaGraficzna.forPlayable(this,artwork,true,false,false)

    override val mediaPath: String get() {
        return path
    }

    override fun description(): String {
        return ""
    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)

        menu.removeItem(R.id.playlistCache)
        menu.removeItem(R.id.showInFolder)
        menu.removeItem(R.id.trackTagEdit)
    }
}
