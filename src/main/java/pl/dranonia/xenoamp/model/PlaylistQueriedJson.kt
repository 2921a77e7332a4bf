/*
 * Pairs a row and a column tag filter, each a TagType and a value, with lok, for JSON output.
 */
package pl.dranonia.xenoamp.model

import com.google.gson.Gson
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.structures.PlaylistFiled

class PlaylistQueriedJson (val rowTagType: TagType,
                           val rowTagValue: String,
                           val colTagType: TagType,
                           val colTagValue: String,
                           val lok: String,
                           ord: PlaylistFiled.SortType) {

    /**
     * A new Gson instance serializes this object's fields on each call.
     */
    fun toJson(): String = Gson().toJson(this)
}
