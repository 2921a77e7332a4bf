/*
 * Adapts an 8tracks track into a playable entry. The track's URL becomes the file path, and
 * mediaPath returns it unchanged, so obtainModel has nothing to fetch. convertForeignToRealm maps
 * the track fields into the entry, and rating changes are also sent to 8tracks as like or unlike.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import nl.komponents.kovenant.task
import pl.dranonia.clients.eighttracks.EightTClient
import pl.dranonia.clients.eighttracks.EightTracksTrack
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class PlayableEightTracks(p: XenoFile) : Playable<EightTracksTrack>(p) {

    override var model: EightTracksTrack? = null

    var mixId: Int = 0
    var trackId: Int = 0

    constructor(m: EightTracksTrack) : this(XenoFile(m.url)) {
        model = m
    }

    override fun convertForeignToRealm() {
        createEmptyRealm(this)

        model?.let {
            album = it.releaseName
            // Multiplied by 1000, so a duration of 215 is stored as 215000.
            duration = it.duration * 1000
            artist = it.performer
            albumArtist = it.performer
            title = it.name
            year = it.year
            starRating = if (it.favourite) 5f else 0f
            // A null or non-numeric id leaves trackId at 0.
            trackId = it.id?.toIntOrNull() ?: 0
            sTitle = it.name
        }
    }

    override fun obtainModel() {

    }


    override val mediaPath: String get() {
        return path
    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(R.id.playlistCache)
        menu.removeItem(R.id.showInFolder)
        menu.removeItem(R.id.trackTagEdit)
    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forPlayable(this, XenoFile(), false, false, false)
    }

    override fun dajTypBazy(): XenoEntry.StorageType {
        return XenoEntry.StorageType.NONE
    }

    override fun updateStarRating(stars: Float) {
        // The request runs in a background task so the caller is not blocked. Any rating above
        // zero counts as liked, so 0.5 stars sends a like. trackId is only set by
        // convertForeignToRealm.
        task {
            EightTClient().setLikedTrack(trackId, stars > 0)
        }
        super.updateStarRating(stars)
    }

    override fun description(): String {
        return ""
    }
}
