/*
 * A playlist defined by a query rather than by stored tracks: its path is FSXeno.dirMetaQuery
 * followed by JSON, which init reads back from justQuery into row and column tag types and values
 * plus a location. isAlbum groups the list as an album when either tag type is ALBUM, and save
 * requests are ignored.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.model.PlaylistQueriedJson

class PlaylistQueried(p: XenoFile) : PlaylistFiled(p) {
    val rowTagValue: String
    val colTagValue: String
    val rowTagType: TagType
    val colTagType: TagType
    val lokalizacja: String

    constructor(rtt: TagType, rtv: String, ctt: TagType, ctv: String, lok: String, sort:SortType) : this(
        getPath(
            rtt,
            rtv,
            ctt,
            ctv,
            lok,
            sort
        )
    )

    /**
     * Runs for both constructors, so the secondary one, which encodes its arguments through
     * getPath, has them parsed back here; sort is not kept as a field.
     */
    init {
        val json = Deserialize.json(p.justQuery, PlaylistQueriedJson::class.java)
        rowTagValue = json.rowTagValue
        colTagValue = json.colTagValue
        rowTagType = json.rowTagType
        colTagType = json.colTagType
        lokalizacja = json.lok
    }

    override val isAlbum: Boolean
        get() {
            // The column tag is checked first, then the row tag, and only then the inherited rule.
            return when (colTagType) {
                TagType.ALBUM -> true   // Jesli w querke jest zawarty album to grupuj
                else -> {
                    when (rowTagType) {
                        TagType.ALBUM -> true
                        else -> super.isAlbum
                    }
                }
            }
        }

    companion object {
        fun getPath(rtt: TagType, rtv: String, ctt: TagType, ctv: String, lok:String="", sort:SortType= SortType.TRACKNO): XenoFile =
            XenoFile(
                FSXeno.dirMetaQuery + PlaylistQueriedJson(
                    rtt,
                    rtv,
                    ctt,
                    ctv,
                    lok,
                    sort
                ).toJson()
            )
    }

    override fun requestSave() {
        // zignoruj
    }
}
