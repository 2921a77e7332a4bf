/*
 * Represents a browsable folder of the app's own virtual filesystem and takes its display lines
 * from its path instead of from a loaded model. At construction the first and second lines are
 * picked by matching the path against fixed folders (exact match) or folder families (prefix
 * match). If nothing matches, the first line falls back to the inherited name. Query folders
 * instead decode a JSON query. The cover query and the context menu also branch on the path, while
 * the model stays null because obtainModel and setLinesFromModel do nothing.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.model.PlaylistQueriedJson

class EnterableContainerXenoVFS : XenoContainer<Any> {
    override var model: Any? = null

    /**
     * These initializers run after the superclass constructor, so they depend on the inherited
     * path (and justQuery for query folders) already being set there.
     */
    override var fl = ustawDomyślnąFirst()
    override var sl = ustawDomyślnąSecond()
    override var tl = "XenoAmp"
    override var desc: String = ""

    override fun createXGQ(): KwerendaGraficzna {
        // Folders under the query folder get their cover through the playlist built from this
        // container, cast to PlaylistQueried. All others use the generic container cover, with
        // icon!submenu passed as the default icon.
        if(isIn(FSXeno.dirMetaQuery))
            return KwerendaGraficzna.forPlaylistQueried(Playlist(this) as PlaylistQueried)
        else
            return KwerendaGraficzna.forContainer(this, defIcon = "icon!submenu")
    }

    /**
     * Both are no-ops because the display lines already come from the path, so model is never
     * filled.
     */
    override fun obtainModel() { }
    override fun setLinesFromModel() { }

    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        // Track recursion, database sync and playlist caching are removed from the inherited menu
        // for this container type.
        menu.removeItem(R.id.trackRecurs)
        menu.removeItem(R.id.syncIntoDB)
        menu.removeItem(R.id.playlistCache)
    }

    constructor(s: XenoFile) : super(s){
    }
    /**
     * The explicit name overwrites the path-derived first line only after the primary constructor
     * has set it. It also sets created, which the one-argument constructor leaves at its inherited
     * value.
     */
    constructor(s: XenoFile, nazwa: String) : this(s){
        fl = nazwa
        created = true
    }

    /**
     * Exact matches are tested first, then prefix matches in order, and the first hit wins. So if
     * one folder path is a prefix of another, the earlier branch takes it. Example: a path under
     * dirDj3Star returns "***".
     */
    fun ustawDomyślnąFirst(): String{
        if(path.equals(FSXeno.FSDIR_XENOROOT))
            return XenoAmp.context.getString(R.string.plXenoRoot)
        else if(path.equals(FSXeno.dirDj))
            return XenoAmp.context.getString(R.string.plDJ)
        else if(path.equals(FSXeno.FSPATH_XENO_SERVICES))
            return XenoAmp.context.getString(R.string.plMusicServices)
        else if(path.equals(FSXeno.dirMeta))
            return XenoAmp.context.getString(R.string.plMeta)
        else if(path.equals(FSXeno.dirDjSurprise))
            return XenoAmp.context.getString(R.string.plSurprise)
        else if(path.equals(FSXeno.dirMetaAll))
            return XenoAmp.context.getString(R.string.plAll)
        else if(path.equals(FSXeno.dirMetaPlist))
            return XenoAmp.context.getString(R.string.plAllPlists)
        else if(path.equals(FSXeno.dirDj100T))
            return XenoAmp.context.getString(R.string.plRtracks)
        else if(path.equals(FSXeno.dirDj10A))
            return XenoAmp.context.getString(R.string.plRAlbums)
        else if(path.startsWith(FSXeno.dirDjSimilar))
            return XenoAmp.context.getString(R.string.djSimilarTitle)
        else if(path.startsWith(FSXeno.dirDj1Star))
            return "*"
        else if(path.startsWith(FSXeno.dirDj2Star))
            return "**"
        else if(path.startsWith(FSXeno.dirDj3Star))
            return "***"
        else if(path.startsWith(FSXeno.dirDj4Star))
            return "****"
        else if(path.startsWith(FSXeno.dirDj5Star))
            return "*****"
        else if(path.startsWith(FSXeno.FSDIR_SEARCH_TRACK))
            return XenoAmp.context.getString(R.string.searchTitle)
        else if(path.startsWith(FSXeno.FSDIR_SEARCH_ALBUM))
            return XenoAmp.context.getString(R.string.searchAlbum)
        else if(path.startsWith(FSXeno.FSDIR_SEARCH_ARTIST))
            return XenoAmp.context.getString(R.string.searchArtist)
        else if(path.startsWith(FSXeno.FSDIR_SEARCH_RADIO))
            return XenoAmp.context.getString(R.string.searchDirble)
        else if(path.startsWith(FSXeno.dirMetaQuery)) {
            val plq = Deserialize.json(justQuery, PlaylistQueriedJson::class.java)
            return if (plq.colTagValue.isBlank())
                plq.rowTagValue
            else
                plq.colTagValue+" - "+plq.rowTagValue
        }
        else
            return name
    }
    /**
     * Mirrors ustawDomyślnąFirst, but the root and star folders have no case here and, like the
     * search folders, get an empty string.
     */
    fun ustawDomyślnąSecond(): String{
        if(path.equals(FSXeno.dirDj))
            return XenoAmp.context.getString(R.string.plDJDesc)
        else if(path.equals(FSXeno.FSPATH_XENO_SERVICES))
            return XenoAmp.context.getString(R.string.plMusicServicesDesc)
        else if(path.equals(FSXeno.dirMeta))
            return XenoAmp.context.getString(R.string.plMetaDesc)
        else if(path.equals(FSXeno.dirDjSurprise))
            return XenoAmp.context.getString(R.string.djSurpriseDesc)
        else if(path.equals(FSXeno.dirMetaAll))
            return XenoAmp.context.getString(R.string.djAllDesc)
        else if(path.equals(FSXeno.dirMetaPlist))
            return XenoAmp.context.getString(R.string.virtPlistDesc)
        else if(path.equals(FSXeno.dirDj100T))
            return XenoAmp.context.getString(R.string.djRTrackDesc)
        else if(path.equals(FSXeno.dirDj10A))
            return XenoAmp.context.getString(R.string.djRAlbumTitle)
        else if(path.startsWith(FSXeno.dirDjSimilar))
            return XenoAmp.context.getString(R.string.djSimilarDesc)
        else if(path.startsWith(FSXeno.FSDIR_SEARCH_TRACK)
            || path.startsWith(FSXeno.FSDIR_SEARCH_ALBUM)
            || path.startsWith(FSXeno.FSDIR_SEARCH_ARTIST)
            || path.startsWith(FSXeno.FSDIR_SEARCH_RADIO)
            )
            return ""
        else if(path.startsWith(FSXeno.dirMetaQuery)) {
            return XenoAmp.s(R.string.queriedPlaylist)
        }
        else
            return ""
    }

}
