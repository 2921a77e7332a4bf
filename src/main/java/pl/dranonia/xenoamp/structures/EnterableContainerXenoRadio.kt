/*
 * Wraps a node of the internet-radio file tree as an enterable container, labelling it by
 * comparing its path with the FSXenoRadio directory constants. The constructor takes the first and
 * second lines from ustawDomyślnąFirst and ustawDomyślnąSecond and fixes the third to "Radio";
 * menuCorrector trims the inherited menu.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.io.FSXenoRadio
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class EnterableContainerXenoRadio: XenoContainer<Any> {
    override var fl: String = ""
    override var sl: String = ""
    override var tl: String = ""
    override var desc : String = ""
    override var model : Any? = null

    constructor(ście: XenoFile) : super(ście) {
        ustawDomyślnąFirst()
        ustawDomyślnąSecond()
        fl = ustawDomyślnąFirst()
        sl = ustawDomyślnąSecond()
        tl = "Radio"
        desc = ""
    }

    override fun obtainModel() {

    }

    override fun setLinesFromModel() {
    }

    override fun createXGQ(): KwerendaGraficzna {
        return KwerendaGraficzna.forContainer(this, null, "icon!submenu", false)
    }

    /**
     * The root is matched case-sensitively and the rest ignoring case. The exact genres check must
     * come before the prefix check, or the genres directory itself would match startsWith and get
     * an empty substring instead of its label. Deeper genre paths return the text after the
     * prefix.
     */
    fun ustawDomyślnąFirst(): String {
        if(path==FSXenoRadio.FSDIR_RADIO_ROOT) {
            return XenoAmp.context.getString(R.string.plDirbleRoot)
        } else  if(path.equals(FSXenoRadio.FSDIR_RADIO_CITIES,true)) {
            return XenoAmp.context.getString(R.string.plRadioCity)
        } else  if(path.equals(FSXenoRadio.FSDIR_RADIO_COUNTRIES,true)) {
            return XenoAmp.context.getString(R.string.plRadioCountry)
        } else  if(path.equals(FSXenoRadio.FSDIR_RADIO_LANGUAGES,true)) {
            return XenoAmp.context.getString(R.string.plRadioLanguage)
        } else  if(path.equals(FSXenoRadio.FSDIR_RADIO_GENRES,true)) {
            return XenoAmp.context.getString(R.string.plRadioGenre)
        } else if(path.startsWith(FSXenoRadio.FSDIR_RADIO_GENRES,true)) {
            return path.substring(FSXenoRadio.FSDIR_RADIO_GENRES.length)
        } else
        return ""
    }

    /**
     * Cities, countries and languages get an empty second line, while the genres directory and
     * every path below it share the queried-playlist label.
     */
    fun ustawDomyślnąSecond(): String {
        if(path==FSXenoRadio.FSDIR_RADIO_ROOT) {
            return XenoAmp.context.getString(R.string.plDirbleRootDesc)
        } else  if(path.startsWith(FSXenoRadio.FSDIR_RADIO_GENRES,true)) {
            return XenoAmp.context.getString(R.string.queriedPlaylist)
        }
        return ""
    }


    /**
     * Super runs first, so its changes are in place before these three entries are dropped.
     */
    override fun menuCorrector(menu: Menu) {
        super.menuCorrector(menu)
        menu.removeItem(R.id.trackRecurs)
        menu.removeItem(R.id.syncIntoDB)
        menu.removeItem(R.id.playlistCache)
    }
}
