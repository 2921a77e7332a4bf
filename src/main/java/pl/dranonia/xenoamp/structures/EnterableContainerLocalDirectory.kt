/*
 * Represents a local filesystem folder as an enterable container with display lines and a cover
 * query. The first line is fixed at construction from the path, and well-known roots get a
 * localized label. obtainModel gathers the artists, albums and tags for the folder from
 * ZrodelkoDanych into a FolderTrivia. setLinesFromModel then turns that model into the second line
 * and the multi-line description, so it should run after obtainModel.
 */
package pl.dranonia.xenoamp.structures

import android.os.Environment

import pl.dranonia.io.FSLocal
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.model.FolderTrivia

class EnterableContainerLocalDirectory(s: XenoFile) : XenoContainer<FolderTrivia>(s) {
    /**
     * Evaluated after the superclass constructor has run, so path and name are already available
     * to the helper.
     */
    override var fl: String = ustawDomyślnąFirstSecond()
    override var sl: String = XenoAmp.s(R.string.folder)
    override var tl: String = ""
    override var desc: String = ""
    override var model: FolderTrivia? = null

    override fun setLinesFromModel() {
        val scannedString = if(!isScanned) " (${XenoAmp.context.getString(R.string.unscannedFolder)})" else ""
        sl = XenoAmp.s(R.string.folder) + scannedString

        // desc is rebuilt from scratch on each call; each count or list is added only when it is
        // non-zero or non-blank, one entry per line.
        desc = ""
        if(model?.folders != 0)
            desc += model?.folders.toString() + " folders" + "\n"
        if(model?.tunes != 0)
            desc += model?.tunes.toString() + " tunes" + "\n"
        if(!model?.artists.isNullOrBlank())
            desc += "artists: " + model?.artists + "\n"
        if(!model?.albums.isNullOrBlank())
            desc += "albums: " + model?.albums + "\n"
        if(!model?.tags.isNullOrBlank())
            desc += "tags: " + model?.tags + "\n"

    }
    override fun obtainModel() {
        model = FolderTrivia()
        // Lists longer than five are shortened. With 7 artists, the first five names are joined by
        // commas, followed by " and 2 others"; albums and tags follow the same rule.
        model?.artists =  ZrodelkoDanych.artistsInDir(path).let {
            if(it.size > 5)
                it.take(5).joinToString(", ") { it.name } + " and ${it.size - 5} others"
            else
                it.joinToString(", ") { it.name }
        }
        model?.albums =  ZrodelkoDanych.albumsInDir(path).let {
            if(it.size > 5)
                it.take(5).joinToString(", ") { it.title } + " and ${it.size - 5} others"
            else
                it.joinToString(", ") { it.title }
        }
        model?.tags =  ZrodelkoDanych.tagsInDir(path).let {
            if(it.size > 5)
                it.take(5).joinToString(", ") { it.name } + " and ${it.size - 5} others"
            else
                it.joinToString(", ") { it.name }
        }


    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forDirectory(this)
    }

    fun ustawDomyślnąFirstSecond(): String {
        // Exact matches against the local root, the external storage root and the download
        // directory get localized labels; any other folder shows its own name.
        val name = when(path) {
            FSLocal.FSDIR_LOCAL_ROOT -> XenoAmp.context.getString(R.string.plRoot)
            storageRoot -> XenoAmp.context.getString(R.string.plIntStor)
            XenoAmp.downloadDir -> XenoAmp.context.getString(R.string.prefSummDownloadDir)
            else -> this.name
        }
        return name
    }

    companion object {
        /**
         * Read once when the class is first used and shared by every instance.
         */
        private val storageRoot = Environment.getExternalStorageDirectory().path
    }
}
