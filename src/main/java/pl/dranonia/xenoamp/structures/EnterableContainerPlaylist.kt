/*
 * Represents a playlist as an enterable container whose labels depend only on its path. The
 * built-in favourites, sync, index and network playlists and the internal metadata directory get
 * localized titles, while any other playlist shows its own name. It keeps no model, so obtainModel
 * and setLinesFromModel do nothing and the lines stay as they were set at construction. Covers
 * come from a generic playlist icon.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

open class EnterableContainerPlaylist(s: XenoFile) : XenoContainer<Any>(s) {
    override var fl: String = ustawDomyślnąFirst()
    override var sl: String = ustawDomyślnąSecond()
    override var tl: String = ""
    override var desc: String = ""
    override var model: Any? = null
    override fun setLinesFromModel()  {}

    override fun obtainModel()  {}



    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forContainer(this, null, "icon!" + "playlist")
    }
    fun ustawDomyślnąFirst():String {
        val name = when(path) {
            InternalContainerPath(PlaylistFactory.xenoFavName) -> XenoAmp.context.getString(R.string.plFav)
            InternalContainerPath(PlaylistFactory.xenoSyncName) -> XenoAmp.context.getString(R.string.plSyncDesc)
            InternalContainerPath(PlaylistFactory.xenoIndexName) -> XenoAmp.context.getString(R.string.plIndexDesc)
            InternalContainerPath(PlaylistFactory.xenoNetName) -> XenoAmp.context.getString(R.string.plSmb)
            FSXeno.dirMetaEngine -> XenoAmp.context.getString(R.string.xenoInternalName)
            //Domyslnie nazw plikow "playlisty" xeno
            else -> this.name
        }
        return name
    }
    fun ustawDomyślnąSecond():String {
        // Only the favourites and network playlists get their own description; every other path,
        // including sync and index, falls back to the generic playlist label.
        val name = when(path) {
            InternalContainerPath(PlaylistFactory.xenoFavName) -> XenoAmp.context.getString(R.string.plFavDesc)
            InternalContainerPath(PlaylistFactory.xenoNetName) -> XenoAmp.context.getString(R.string.plSmbDesc)
            else -> XenoAmp.context.getString(R.string.playlist)
        }
        return name
    }

}
