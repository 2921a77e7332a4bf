/*
 * Base for AdapterView containers laid out as a grid of tiles with row labels. It adds lookups
 * that find a currently attached child by the position recorded in its view holder tag. Both
 * lookups walk the children from index 0 and return the first whose tag is the expected holder
 * type with matching coordinates, or null when none matches. Children with other tags or no tag
 * are skipped.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView

abstract class AdapterMacierzy<T: InterfejsAdapteraMacierzowego> : AdapterView<T> {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyle:Int) : super(context, attrs, defStyle)

    /**
     * Matches both row and col from the SheetViewHolder tag. Only views attached as children right
     * now can be found, so a tile without a view yields null.
     */
    fun getKafelAt(row:Int, col:Int): View? {
        var ret:View? = null
        var child:View? = null
        var i:Int = 0
        var holder:MacierzowyAdapterWidokowKafli.SheetViewHolder? = null
        val count = childCount

        while (i >= 0) {
            ret = super.getChildAt(i)
            holder =
                    if (ret?.tag is MacierzowyAdapterWidokowKafli.SheetViewHolder)
                        ret?.tag as MacierzowyAdapterWidokowKafli.SheetViewHolder?
                    else
                        null

            if (holder != null) {
                val itRow = holder.row
                val itCol = holder.col

                if (row == itRow && col == itCol) {
                    child = ret
                    break
                }
            }

            if (i == count)
                break

            i++
        }

        return child
    }

    /**
     * Same scan as getKafelAt, but it checks SheetLabelViewHolder tags and matches row alone.
     */
    fun getLabelAt(row:Int): View? {
        var ret:View? = null
        var child:View? = null
        var i:Int = 0
        var holder:MacierzowyAdapterWidokowKafli.SheetLabelViewHolder? = null
        val count = childCount

        while(i >= 0) {
            ret = super.getChildAt(i)
            holder =
                    if (ret?.tag is MacierzowyAdapterWidokowKafli.SheetLabelViewHolder)
                        ret?.tag as MacierzowyAdapterWidokowKafli.SheetLabelViewHolder?
                    else
                        null

            if (holder != null) {
                val itRow = holder.row

                if (row == itRow) {
                    child = ret
                    break
                }
            }

            if (i == count)
                break

            i++
        }

        return child
    }
}
