/*
 * Filters a cursor by building, once in the constructor, a list of the positions of the matching
 * rows in the wrapped cursor. Every move maps a filtered position through that list onto the
 * wrapped cursor. The scan leaves the wrapped cursor after its last row.
 */
package pl.dranonia.utility

import android.database.Cursor
import android.database.CursorWrapper

/**
 * Shows only the rows whose text in column contains constraint, ignoring case. Positions are
 * counted among those rows.
 */
class FilteredCursor(c: Cursor, constraint: String, column: String) : CursorWrapper(c) {
    private val wiersze = ArrayList<Int>()
    private var pozycja = -1

    init {
        val kolumna = c.getColumnIndex(column)
        if (c.moveToFirst()) while (!c.isAfterLast) {
            // A null cell never matches, and an empty constraint matches every non-null cell.
            if (c.getString(kolumna)?.contains(constraint, ignoreCase = true) == true) wiersze.add(c.position)
            c.moveToNext()
        }
    }

    override fun getCount(): Int = wiersze.size
    override fun getPosition(): Int = pozycja

    override fun moveToPosition(position: Int): Boolean {
        // Clamping keeps pozycja within -1..count. Moving past either end lands on before-first or
        // after-last and returns false.
        pozycja = position.coerceIn(-1, wiersze.size)
        return pozycja in wiersze.indices && super.moveToPosition(wiersze[pozycja])
    }

    override fun move(offset: Int): Boolean = moveToPosition(pozycja + offset)
    override fun moveToFirst(): Boolean = moveToPosition(0)
    override fun moveToLast(): Boolean = moveToPosition(wiersze.size - 1)
    override fun moveToNext(): Boolean = moveToPosition(pozycja + 1)
    override fun moveToPrevious(): Boolean = moveToPosition(pozycja - 1)
    override fun isFirst(): Boolean = wiersze.isNotEmpty() && pozycja == 0
    override fun isLast(): Boolean = wiersze.isNotEmpty() && pozycja == wiersze.size - 1
    override fun isBeforeFirst(): Boolean = wiersze.isEmpty() || pozycja == -1
    override fun isAfterLast(): Boolean = wiersze.isEmpty() || pozycja == wiersze.size
}
