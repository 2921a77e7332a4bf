/*
 * Wraps one 8Tracks mix as a non-playable container entry whose path carries the mix id after '?'.
 * It is built either from a path, after which fullInit calls obtainModel to fetch the mix by
 * mixid, or from an already fetched EightTrackMix. setLinesFromModel then copies the name, counts,
 * tags, user and description into the display fields and iconPath, which createXGQ uses for the
 * icon query.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.clients.eighttracks.EightTClient
import pl.dranonia.clients.eighttracks.EightTrackMix
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class SpecialContainerEightTracks : XenoContainer<EightTrackMix> {
    var id: Int = 0

    var lkcount = 0

    override var model: EightTrackMix? = null
    var plcount = 0

    override var fl: String = name
    override var sl: String = ""
    override var tl: String = "8Tracks"
    override var desc: String = ""

    var genres: String = ""

    var user: String = ""

    var iconPath: XenoFile = XenoFile()
        internal set


    constructor(s: XenoFile) : super(s) {

    }

    /**
     * Puts the mix id after '?' in the path, e.g. id 42 gives FS8Tracks.FSDIR_8TRACKS_PENTRY
     * followed by "?42", and keeps the mix as model so fullInit skips the fetch.
     */
    constructor(próba: EightTrackMix) : this(XenoFile(FS8Tracks.FSDIR_8TRACKS_PENTRY + '?' + próba.id.toInt())) {
        this.model = próba
    }

    override fun setLinesFromModel() {
        if (model != null) {
            genres = model!!.tagListCache

            // Falls back to a XenoFile of the text "null" when there is no cover list or no best
            // URL.
            iconPath = XenoFile(model?.coverUrls?.getBest() ?: "null")

            this.plcount = model?.playsCount!!
            this.lkcount = model?.likesCount!!
            this.user = model?.user?.login ?: ""

            fl = model?.name!!

            // With 120 plays and 7 likes this reads "▶120 ♥7".
            sl = "▶" + this.plcount + " ♥" + this.lkcount

            desc = (genres + "\n\n" + user + "\n" + model?.description)
        }
    }

    val mixid: Int
        get() = justQuery.toInt()

    override fun obtainModel() {
        model = EightTClient().getMix(mixid)
    }

    override fun toString(): String {
        return "[8Trackscont] " + path
    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna
                .forContainer(this, iconPath, "icon!folder", true)
    }

    override fun dajTypBazy(): StorageType {
        return StorageType.NONE
    }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(R.id.trackRecurs)
        menu.removeItem(R.id.syncIntoDB)

        menu.removeItem(R.id.playlistCache)
        menu.removeItem(R.id.trackRecurs)
    }
}
