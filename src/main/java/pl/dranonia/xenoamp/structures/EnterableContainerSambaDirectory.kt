/*
 * Builds the list entry shown for a Samba directory, with a title, a subtitle, the "SMB" tag and a
 * short summary text. obtainModel fills a FolderTrivia from database lookups on this path, and
 * setLinesFromModel then turns that trivia into the subtitle and summary. The SMB root path gets
 * its own title and subtitle strings, and every other folder starts with its name and a generic
 * folder label.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.FSSamba
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.model.FolderTrivia

class EnterableContainerSambaDirectory(file: XenoFile) : XenoContainer<FolderTrivia>(file) {

    override var model: FolderTrivia? = null
    /**
     * These initializers call the helpers below, which read path, so the superclass must set path
     * from file before they run.
     */
    override var fl: String = ustawDomyślnąFirst()
    override var sl: String = ustawDomyślnąSecond()
    override var tl: String = "SMB"
    override var desc: String = ""

    /**
     * Each count line is added only when it is nonzero, and each list line only when its text is
     * non-blank.
     */
    override fun setLinesFromModel() {
        val scanned = if(!isScanned) " (${XenoAmp.context.getString(R.string.unscannedFolder)})" else ""
        sl = "${XenoAmp.s(R.string.folder)}$scanned"
        desc = ""

        if(model?.folders != 0)
            desc += "${model?.folders} folders\n"
        if(model?.tunes != 0)
            desc += "${model?.tunes} tunes\n"
        if(!(model?.artists?.isNullOrBlank() ?: true)) desc += "artists: ${model?.artists}\n"
        if(!(model?.albums?.isNullOrBlank() ?: true)) desc += "albums: ${model?.albums}\n"
        if(!(model?.tags?.isNullOrBlank() ?: true)) desc += "tags: ${model?.tags}\n"
    }

    /**
     * Each of the three lists keeps at most five names and summarizes the rest, so 7 artists give
     * five names followed by " and 2 others".
     */
    override fun obtainModel() {
        model = FolderTrivia()
        val artistList = ZrodelkoDanych.artistsInDir(path)
        model?.artists = if(artistList.size > 5) {artistList.take(5).joinToString(", ") { it.name } + " and ${artistList.size-5} others"} else artistList.joinToString(", ") { it.name }
        val albumList = ZrodelkoDanych.albumsInDir(path)
        model?.albums = if(albumList.size > 5) {albumList.take(5).joinToString(", ") { it.title } + " and ${albumList.size-5} others"} else albumList.joinToString(", ") { it.title }
        val tagList = ZrodelkoDanych.tagsInDir(path)
        model?.tags = if(tagList.size > 5) {tagList.take(5).joinToString(", ") { it.name } + " and ${tagList.size-5} others"} else tagList.joinToString(", ") { it.name }
    }

    override fun createXGQ(): KwerendaGraficzna = KwerendaGraficzna.forDirectory(this)

    /**
     * Only the exact root path gets the special strings, and any other path falls back to the
     * entry's name.
     */
    fun ustawDomyślnąFirst() = if (path == FSSamba.FSDIR_SMB_ROOT) XenoAmp.context.getString(R.string.plSmb) else name

    fun ustawDomyślnąSecond() = if (path == FSSamba.FSDIR_SMB_ROOT) XenoAmp.context.getString(R.string.plSmbDesc) else XenoAmp.s(R.string.folder)
}
