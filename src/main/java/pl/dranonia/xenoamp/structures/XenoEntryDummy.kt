/*
 * Placeholder entry that shows only its message as the first line, with empty other lines, no
 * storage and an unchanged menu. Its path defaults to "null:" unless pp is given.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Typ

class XenoEntryDummy(val message: String, pp: String = "null:") : XenoEntry(XenoFile(pp)) {
    override fun firstLine(): String {
        return message
    }

    override fun secondLine(): String {
        return ""
    }

    override fun thirdLine(): String {
        return ""
    }

    override fun description(): String {
        return ""
    }

    override fun createXGQ(): KwerendaGraficzna {
       // Builds the query directly with the "icon!progress" key and empty XenoFiles instead of
       // going through forContainer.
       return KwerendaGraficzna("icon!progress","",XenoFile(),XenoFile(),false,"", Typ.OTHER,"","","","","")
    }

    override fun dajTypBazy(): StorageType = StorageType.NONE
    override fun menuCorrector(menu: Menu) {

    }
}
