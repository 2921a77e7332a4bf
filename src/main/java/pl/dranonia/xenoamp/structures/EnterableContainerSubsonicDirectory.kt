/*
 * Wraps a directory of the Subsonic file tree as an enterable container whose display lines come
 * from the path text after the Subsonic root. The named constructor runs the primary one first,
 * then replaces the first line with the given name and sets created.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.helper.XenoUtility

class EnterableContainerSubsonicDirectory: XenoContainer<Any> {
    override var fl: String = ""
    override var sl: String = ""
    override var tl: String = ""
    override var desc : String = ""
    override var model : Any? = null


    constructor(ście: XenoFile) :  super(ście) {
        ustawDomyślnąFirst()
        fl = ustawDomyślnąFirst()
        sl = ustawDomyślnąSecond()
        tl = "Subsonic"
        desc = ""
    }

    constructor(ście: XenoFile, name: String) : this(ście) {
        fl = name
        created = true
    }

    override fun obtainModel() {

    }

    override fun setLinesFromModel() {
    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forContainer(this, null, "icon!folder", false)
    }

    /**
     * Cuts the root prefix off path, so path must be at least that long. A top-level entry's only
     * slash is its last character: remainder "Rock/" gives "Rock", while "Rock/Live/" has its
     * first slash at 4, not 9, so it falls back to name.
     */
    fun ustawDomyślnąFirst(): String {
        val dl = FSsubsonic.FSDIR_SUBSONIC_ROOT.length
        val ret = path.substring(dl)
        if(XenoUtility.isEmpty(ret)) return "???"
        else if(ret.indexOf("/")==ret.length-1) return ret.substring(0, ret.indexOf("/"))
        else return name
    }

    /**
     * Uses the same top-level test as ustawDomyślnąFirst to pick the Subsonic description over the
     * plain folder label.
     */
    fun ustawDomyślnąSecond(): String {
        val dl = FSsubsonic.FSDIR_SUBSONIC_ROOT.length
        val ret = path.substring(dl)
        if(XenoUtility.isEmpty(ret)) return "???"
        else if(ret.indexOf("/")==ret.length-1) return XenoAmp.s(R.string.plSubsonicDesc)
        else return XenoAmp.s(R.string.folder)
    }
}
