/*
 * Represents the fixed 8tracks nodes (root, top, feed, history) and tag query folders as
 * containers with no model. Both lines are computed once, when the object is built, by matching
 * the path. Exact matches pick localized titles and descriptions. Paths under the tag prefix show
 * justQuery with a queried-playlist line. Any other path falls back to its name and an empty
 * second line. It shows a submenu icon with no image file and removes the trackRecurs, syncIntoDB
 * and playlistCache items from its menu.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerEightTracks : XenoContainer<Any> {
    override fun createXGQ(): KwerendaGraficzna =
            KwerendaGraficzna.forContainer(this, null, "icon!submenu", false)


    override var fl: String = getFirstLine()

    override var sl: String = getSecondLine()

    override var tl = "8Tracks"

    override var desc: String = ""

    override var model: Any? = null

    constructor(s: XenoFile) : super(s) {

    }


    /**
     * Exact paths are checked before the tag prefix, so the history node gets an empty line here.
     */
    fun getSecondLine(): String = when {
        path == FS8Tracks.FSDIR_8TRACKS_TOP -> XenoAmp.context.getString(R.string.plEightTopDesc)
        path == FS8Tracks.FSDIR_8TRACKS_FEED -> XenoAmp.context.getString(R.string.plEightFeedDesc)
        path == FS8Tracks.FSDIR_8TRACKS_HISTORY -> ""
        path == FS8Tracks.FSDIR_8TRACKS_ROOT -> XenoAmp.context.getString(R.string.plEightTracksDesc)
        path!!.startsWith(FS8Tracks.FSDIR_8TRACKS_TAG) -> XenoAmp.context.getString(R.string.queriedPlaylist)

        else -> ""
    }

    fun getFirstLine(): String = when {
        path == FS8Tracks.FSDIR_8TRACKS_TOP -> XenoAmp.context.getString(R.string.plEightTop)
        path == FS8Tracks.FSDIR_8TRACKS_FEED -> XenoAmp.context.getString(R.string.plEightFeed)
        path == FS8Tracks.FSDIR_8TRACKS_HISTORY -> XenoAmp.context.getString(R.string.plEightHistory)
        path == FS8Tracks.FSDIR_8TRACKS_ROOT -> XenoAmp.context.getString(R.string.plEightTracks)
        path!!.startsWith(FS8Tracks.FSDIR_8TRACKS_TAG) ->
            justQuery

        else -> name
    }


    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(R.id.trackRecurs)
        menu.removeItem(R.id.syncIntoDB)
        menu.removeItem(R.id.playlistCache)
        menu.removeItem(R.id.trackRecurs)
    }

    override fun setLinesFromModel() {


    }

    override fun obtainModel() {

    }
}
