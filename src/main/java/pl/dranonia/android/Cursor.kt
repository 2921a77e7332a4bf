package pl.dranonia.android

import android.database.Cursor

/**
 * Walks the rows from the current position on; each step moves the cursor itself and hands it back.
 */
val Cursor.iterable: Iterable<Cursor> get() = Iterable {
    object : Iterator<Cursor> {
        override fun hasNext(): Boolean = position + 1 < count
        override fun next(): Cursor = this@iterable.apply { moveToNext() }
    }
}
