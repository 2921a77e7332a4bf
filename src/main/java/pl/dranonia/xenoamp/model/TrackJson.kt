/*
 * Captures a XenoEntry's track action for JSON via Gson, storing the enum ordinal that getAction
 * maps back.
 */
package pl.dranonia.xenoamp.model

import com.google.gson.Gson
import pl.dranonia.xenoamp.structures.XenoEntry

class TrackJson(a: XenoEntry) {
    var firstLine : String? = null
        private set
    var secondLine : String? = null
        private set
    var thirdLine : String? = null
        private set
    /**
     * Gson writes this private field too, as a plain number.
     */
    private val action: Int = a.action.ordinal


    fun toJson() : String {
        val ret = Gson().toJson(this)
        return ret
    }

    fun getAction() : XenoEntry.TrackActions{
        return XenoEntry.TrackActions.values()[action]

    }
}
