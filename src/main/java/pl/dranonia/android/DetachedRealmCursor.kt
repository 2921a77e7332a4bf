/*
 * Exposes a list of Realm model objects through the Android Cursor interface, with one column per
 * declared field of clazz. On first use, result opens the default Realm, runs fn, copies the
 * matches out and closes the Realm, so rows stay readable afterwards. Typed getters use reflection
 * to read the field named after the column from the row at current. Observers are held in two
 * observable objects; close removes the content observers and tells data-set observers the data is
 * invalid.
 */
package pl.dranonia.android

import android.content.ContentResolver
import android.database.CharArrayBuffer
import android.database.ContentObservable
import android.database.ContentObserver
import android.database.Cursor
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.net.Uri
import android.os.Bundle

import io.realm.Realm
import io.realm.RealmList
import io.realm.RealmModel
import io.realm.RealmResults

import java.util.Date

open class DetachedRealmCursor<T : RealmModel>(val clazz: Class<T>, fn: (Realm) -> RealmResults<T>) : Cursor {
    protected var contentObservable: ContentObservable = ContentObservable()
    protected var datasetObservable: DataSetObservable = DataSetObservable()
    protected var notUri: Uri? = null
    private var extras: Bundle = Bundle.EMPTY
    /**
     * Starts true and turns false only once result is first loaded, so isClosed reports true on a
     * cursor whose rows were never read.
     */
    private var closed = true;
    /**
     * Set by close; after that, unregisterContentObserver does nothing.
     */
    private var released = false
    /**
     * Computed once, on the first call that needs rows; copyFromRealm yields unmanaged objects, so
     * the Realm can be closed right after the copy.
     */
    open val result: List<T> by lazy {
        val rlm = Realm.getDefaultInstance();
        val data = rlm.copyFromRealm(fn(rlm))
        rlm.close();
        closed = false;
        data;
    }
    /**
     * Row index: -1 is before the first row and result.size is after the last.
     */
    var current = -1;
    override fun getExtras(): Bundle = extras

    override fun setExtras(extras: Bundle) {
        this.extras = extras
    }

    override fun getWantsAllOnMoveCalls() = false

    override fun respond(extras: Bundle): Bundle = Bundle.EMPTY
    override fun moveToPosition(position: Int): Boolean {
        // Accepts -1 through result.size, so with 3 rows positions -1 to 3 succeed and 4 fails,
        // leaving current unchanged.
        if (position < -1 || position > result.size) return false;
        current = position;
        return true;
    }

    override fun deactivate() {
    }

    override fun moveToFirst(): Boolean {
        if (result.isEmpty()) return false;
        current = 0;
        return true;
    }

    override fun move(offset: Int): Boolean {
        // Bounds are checked by moveToPosition; from 1, an offset of -3 targets -2, which is
        // rejected.
        return moveToPosition(current + offset);
    }

    override fun moveToPrevious(): Boolean {
        // Stepping back from 0 lands on -1 and still returns true; it returns false only when
        // current is already -1.
        if (current > -1) {
            current--
            return true;
        }
        return false;
    }

    override fun moveToNext(): Boolean {
        // With 2 rows: -1→0 returns true, 0→1 returns true, 1→2 returns false (after last), and
        // later calls return false without moving.
        if (current < result.size) {
            current++;
            return current < result.size;
        }
        return false;
    }

    override fun isBeforeFirst(): Boolean {
        return current == -1;
    }

    override fun moveToLast(): Boolean {
        if (result.isEmpty()) return false;
        current = result.size - 1
        return true;
    }

    override fun isAfterLast(): Boolean {
        return current >= result.size;
    }

    override fun getColumnIndexOrThrow(columnName: String): Int {
        val indexOf = columnNames.indexOf(columnName);
        if (indexOf == -1) {
            // Thrown without a message when the name matches no field of clazz.
            throw IllegalArgumentException()
        } else {
            return indexOf.toInt();
        }
    }

    private fun getFieldNames() =
            clazz.declaredFields?.map { it.name } ?: listOf("col1")

    private fun getFieldTypes() =
            clazz.declaredFields?.map {
                when {
                    it.type == String::class.java -> Cursor.FIELD_TYPE_STRING
                    it.type == Float::class.javaPrimitiveType -> Cursor.FIELD_TYPE_FLOAT;
                    it.type == Int::class.javaPrimitiveType -> Cursor.FIELD_TYPE_INTEGER;
                    it.type == ByteArray::class.java -> Cursor.FIELD_TYPE_BLOB
                    it.type == RealmList::class.java -> FIELD_TYPE_REALMLIST;
                    it.type == Boolean::class.javaPrimitiveType -> FIELD_TYPE_BOOLEAN;
                    it.type == Byte::class.javaPrimitiveType -> FIELD_TYPE_BYTE;
                    it.type == Short::class.javaPrimitiveType -> FIELD_TYPE_SHORT;
                    it.type == Long::class.javaPrimitiveType -> FIELD_TYPE_LONG;
                    it.type == Double::class.javaPrimitiveType -> FIELD_TYPE_DOUBLE;
                    it.type == Date::class.java -> FIELD_TYPE_DATE;
                    else -> Cursor.FIELD_TYPE_NULL;
                }
            } ?: listOf(Cursor.FIELD_TYPE_STRING)

    // Extra type codes beyond the standard Cursor.FIELD_TYPE_* values; must be set before columnTypes
    val FIELD_TYPE_REALMLIST = 1004;
    val FIELD_TYPE_BOOLEAN = 1005
    val FIELD_TYPE_BYTE = 1006
    val FIELD_TYPE_SHORT = 1007
    val FIELD_TYPE_LONG = 1008
    val FIELD_TYPE_DOUBLE = 1009
    val FIELD_TYPE_DATE = 1010

    private val columnTypes = getFieldTypes();

    private val columnNames = getFieldNames();

    override fun getColumnNames(): Array<String> {
        return columnNames.toTypedArray()
    }

    override fun getType(column: Int): Int {
        // The index is not range-checked here; an index outside the columns throws from the list
        // lookup.
        return columnTypes[column];
    }

    override fun getColumnName(column: Int): String {
        return columnNames[column]
    }

    override fun getColumnIndex(columnName: String?): Int {
        return columnNames.indexOf(columnName)
    }

    override fun getColumnCount(): Int {
        return columnNames.size
    }

    override fun getNotificationUri(): Uri? {
        return notUri;
    }

    override fun registerContentObserver(observer: ContentObserver) {
        contentObservable.registerObserver(observer)
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        datasetObservable.registerObserver(observer)
    }

    override fun unregisterContentObserver(observer: ContentObserver?) {
        if (!released) {
            contentObservable.unregisterObserver(observer);
        }
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver?) {
        datasetObservable.unregisterObserver(observer)
    }

    override fun getPosition(): Int {
        return current;
    }

    override fun close() {
        closed = true;
        released = true
        // Content observers are removed, but data-set observers stay registered and only receive
        // onInvalidated.
        contentObservable.unregisterAll()
        datasetObservable.notifyInvalidated()
    }

    override fun isClosed(): Boolean {
        return closed;
    }

    override fun getCount(): Int {
        return result.size
    }

    override fun isFirst(): Boolean {
        return current == 0;
    }

    override fun isLast(): Boolean {
        return current == result.size - 1;
    }

    override fun isNull(column: Int): Boolean {
        // Reads the raw field at the current row, so current must be a valid row index or the list
        // access throws.
        return getValueFromColumn(column, current) == null;
    }

    override fun getLong(column: Int): Long {
        return get(column);
    }

    override fun getFloat(column: Int): Float {
        return get(column);
    }

    override fun getInt(column: Int): Int {
        return get(column);
    }

    override fun getBlob(column: Int): ByteArray {
        return get(column);
    }

    override fun getShort(column: Int): Short {
        return get(column);
    }

    override fun getString(column: Int): String? {
        return get(column);
    }

    override fun getDouble(column: Int): Double {
        return get(column);
    }

    override fun requery(): Boolean {
        return true;
    }

    override fun setNotificationUri(cr: ContentResolver?, uri: Uri?) {
        notUri = uri;
    }

    override fun copyStringToBuffer(column: Int, buffer: CharArrayBuffer?) {
        val string: String? = getString(column);
        if (string != null) {
            // Reuses the existing char array when it can hold the string and otherwise replaces it
            // with a new one; sizeCopied records the string length, or 0 for a null string.
            if (buffer?.data == null || buffer.data.size < string.length) {
                buffer?.data = string.toCharArray();
            } else {
                string.toCharArray(buffer.data!!, 0, 0, string.length)
            }
            buffer?.sizeCopied = string.length;
        } else {
            buffer?.sizeCopied = 0;
        }
    }

    fun getList(column: Int): RealmList<*>? {
        // Meant for columns that report FIELD_TYPE_REALMLIST.
        return get(column);
    }

    private inline fun <reified T> get(column: Int): T {
        // Reified T makes this a checked cast, so asking for the wrong type, such as getInt on a
        // Long field, throws ClassCastException.
        return getValueFromColumn(column, current) as T
    }

    // Reads the model field named after the column via reflection
    fun getValueFromColumn(col: Int, pos: Int): Any? {
        // Looks the field up by column name on the row's runtime class and enables access before
        // reading it, so private fields can be read too.
        val f = result[pos].javaClass.getDeclaredField(getColumnName(col));
        f.isAccessible = true;
        return f.get(result[pos])
    }

}
