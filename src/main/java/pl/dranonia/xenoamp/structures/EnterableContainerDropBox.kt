/*
 * Represents a Dropbox folder as a container whose model is the folder's metadata. The root path
 * shows the localized Dropbox title. Any other path shows its name until metadata supplies one.
 * obtainModel fetches that metadata through the shared client for every path except the root.
 */
package pl.dranonia.xenoamp.structures

import com.dropbox.core.v2.files.FolderMetadata
import pl.dranonia.clients.DropBoxClient
import pl.dranonia.io.FSDropBox
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerDropBox : XenoContainer<FolderMetadata> {

    override fun createXGQ(): KwerendaGraficzna = KwerendaGraficzna.forDirectory(this)


    override var fl: String = defaultFirstLine()

    override var sl: String = XenoAmp.s(R.string.folder)

    override var tl = "DropBox"

    override var desc: String = ""

    override var model: FolderMetadata? = null

    private fun defaultFirstLine() =
            if (path.equals(FSDropBox.FSDIR_DROPBOX_ROOT + "/", true)) {
                XenoAmp.context.getString(R.string.dropbox)
            } else name

    constructor(s: XenoFile) : super(s) {

    }

    constructor(s: XenoFile, e: FolderMetadata) : this(s) {
        model = e
    }

    override fun setLinesFromModel() {
        fl = model?.name ?: defaultFirstLine()

    }

    override fun obtainModel() {
        if (!path.equals(FSDropBox.FSDIR_DROPBOX_ROOT + "/", true)) {
            // Strips the root prefix, so root + "/Music" becomes "/Music", and a lone "/" becomes
            // the empty string.
            val s = path!!.substring(FSDropBox.FSDIR_DROPBOX_ROOT.length).run {
                if (this == "/") {
                    ""
                } else {
                    this
                }

            }
            // The cast throws if the path names a file rather than a folder.
            model = DropBoxClient.dbc.files()?.getMetadata(s) as FolderMetadata?


        }

    }
}
