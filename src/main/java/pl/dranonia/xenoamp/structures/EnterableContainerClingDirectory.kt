/*
 * Represents a UPnP folder as a container with no model: it uses a folder icon with an empty
 * XenoFile, takes its name, a localized folder line and "UPnP" as labels, and loads nothing.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerClingDirectory : XenoContainer<Any> {
    override fun createXGQ(): KwerendaGraficzna =
            KwerendaGraficzna.forContainer(this, XenoFile(), "icon!folder", false)


    override var fl: String = name

    override var sl: String = XenoAmp.s(R.string.folder)

    override var tl = "UPnP"

    override var desc: String = ""

    override var model: Any? = null

    constructor(s: XenoFile) : super(s) {

    }

    /**
     * Replaces the name-based first line with the given title and sets created.
     */
    constructor(s: XenoFile, fli: String) : this(s) {
        fl = fli
        created = true
    }

    override fun setLinesFromModel() {

    }

    override fun obtainModel() {

    }
}
