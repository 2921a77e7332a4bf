/*
 * Feeds a list with strings from one column of a cursor, narrowed by typed text. getFilter builds
 * one Filter. Its performFiltering makes a FilteredCursor from cursorWz, the text and kolumna, and
 * its publishResults stores that cursor in workCursor. getView, getItem, getItemId and getCount
 * then all read workCursor. Until a filter result with a cursor is published, the adapter reports
 * no rows.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.database.Cursor
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import pl.dranonia.utility.FilteredCursor

class MyCursorAdapter(val context: Context, var cursorWz: Cursor, val layout: Int, var kolumna: String) : BaseAdapter(), Filterable {
    /**
     * The cursor the adapter actually shows; it is null until a filter publishes and is set back
     * to null when the text is too short, so the list is empty in both cases.
     */
    var workCursor: Cursor? = null
    internal var inflater: LayoutInflater?
    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
    override fun getFilter(): Filter? {
        // Built lazily and kept in filtr, so repeated getFilter calls share one Filter.
        if (filtr == null) {
            filtr = object : Filter() {
                override fun performFiltering(constraint: CharSequence?): FilterResults? {
                    // Android's Filter runs this off the UI thread. Only text of three or more
                    // characters builds a cursor: "ab" (length 2) yields null, while "abc" yields
                    // a FilteredCursor.
                    val kursor: FilteredCursor? = if (constraint != null && constraint.length > 2) {
                        FilteredCursor(cursorWz, constraint.toString(), kolumna)
                    } else {
                        null
                    }
                    val lepiejZaWczesnoNizPozno = FilterResults()
                    if (kursor != null) {
                        lepiejZaWczesnoNizPozno.count = kursor.count
                        lepiejZaWczesnoNizPozno.values = kursor
                    } else {
                        lepiejZaWczesnoNizPozno.count = 0
                        lepiejZaWczesnoNizPozno.values = null
                    }

                    return lepiejZaWczesnoNizPozno
                }

                override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                    // Assigns only when the result differs, but notifyDataSetChanged runs either
                    // way so the list redraws.
                    if (results?.values != workCursor) {
                        workCursor = results?.values as Cursor?
                    }
                    notifyDataSetChanged()

                }

            }
        }
        return filtr
    }

    var filtr: Filter? = null

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        // Reuses a recycled view when given one; the layout's root must be a TextView for the cast
        // below to succeed.
        val widok: View = convertView ?:
                inflater!!.inflate(layout, parent, false)

        val item = widok as TextView

        // Moves the cursor before reading; the column index is looked up on cursorWz, so kolumna
        // must exist there.
        workCursor?.moveToPosition(position)
        item.text = workCursor?.getString(cursorWz.getColumnIndex(kolumna))
        return widok
    }

    override fun getItem(position: Int): Any? {
        workCursor?.moveToPosition(position)
        return workCursor?.getString(cursorWz.getColumnIndex(kolumna))
    }

    override fun getItemId(position: Int): Long {
        workCursor?.moveToPosition(position)
        // The id is the cursor's row position, which matches position for a row in range, and is 0
        // when no cursor is set.
        return workCursor?.position?.toLong() ?: 0
    }

    override fun getCount(): Int {
        return workCursor?.count ?: 0
    }
}
