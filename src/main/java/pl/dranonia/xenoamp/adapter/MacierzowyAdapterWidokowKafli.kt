/*
 * Supplies a two-dimensional grid of tiles. Each row is one value of the row tag, read once from
 * ZrodelkoDanych. Each row's columns are the column-tag values found for it, loaded only when
 * needed and kept in an LRU cache of 100 rows. Views ask for a row without blocking; a miss sends
 * a message to a background HandlerThread, which fills the row and then notifies the registered
 * observers on the main thread, so the grid asks again and finds the data. The constructor also
 * derives section labels and their start rows for fast scrolling, and dispose stops the thread and
 * empties the cache.
 */
package pl.dranonia.xenoamp.adapter

import android.database.CursorIndexOutOfBoundsException
import android.database.DataSetObserver
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.support.v4.util.LruCache
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SectionIndexer
import android.widget.TextView

import com.orhanobut.logger.Logger

import java.util.Vector

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.covers.ValidityToken
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.PlaylistQueried

class MacierzowyAdapterWidokowKafli(val context: XenoPokazywaczActivity,
                                    private val rowTag: TagType,
                                    private val colTag: TagType,
                                    private val lokalizacja: String) : InterfejsAdapteraMacierzowego, SectionIndexer {

    /**
     * Maps a row index to its loaded columns. Both the caching thread and the blocking path fill
     * it, and a row evicted beyond the 100 entries is loaded again on its next request.
     */
    private val keszWartościKolumn: NowyCache
    private val rowCursor: List<String>
    private val inflater: LayoutInflater
    /**
     * Section labels, with the first row of each section at the same index in pozycje; both arrays
     * are built once in init and never updated.
     */
    private val sekcje: Array<String>
    private val pozycje: Array<Int>
    private val observers = ArrayList<DataSetObserver>()
    private val handlerGłówny = Handler(Looper.getMainLooper())
    /**
     * Bound to wątekKeszu's looper, so every queued fill runs off the main thread.
     */
    private val handlerKeszu: HandlerKeszowania
    private val wątekKeszu: HandlerThread = HandlerThread("xenocaching")

    init {
        try
        {
            // The thread must be started before its looper is read below. If memory runs out,
            // kopnijObrazki is called before one retry, and an already-started thread is ignored.
            wątekKeszu.start()
        } catch (e: OutOfMemoryError) {
            Pokazywacz.kopnijObrazki()
            if(wątekKeszu.isAlive.not())
                wątekKeszu.start()
        } catch (e: IllegalThreadStateException){}

        // HandlerThread.getLooper waits until the thread has prepared its looper.
        val worker_looper = wątekKeszu.looper
        handlerKeszu = HandlerKeszowania(worker_looper)

        keszWartościKolumn = NowyCache(100)
        inflater = context.layoutInflater

        val sekcjeD = Vector<String>()
        val pozycjeD = Vector<Int>()
        rowCursor = ZrodelkoDanych.rowsCursor(rowTag, lokalizacja)
        // number of leading characters of a row value used as its section label
        var len = 2
        when(rowTag)
        {
            TagType.NONE -> len = 2
            TagType.ALBUM -> len = 2
            TagType.ARTIST -> len = 2
            TagType.ALBARTIST -> len = 2
            TagType.YEAR -> len = 4
            else -> len = 1
        }
        var kolejnyI = 0
        var ostatni = ""
        // A new section starts only where the label differs from the previous row's, so a label
        // appears once per run of consecutive rows. Example: YEAR rows 1999, 1999, 2003 give
        // sections [1999, 2003] and positions [0, 2]. Blank rows and rows shorter than len get the
        // unknown-tag label.
        for(rz in rowCursor)
        {
            var val2 = XenoAmp.s(R.string.sheetUnknownTag)
            if(rz.isNotBlank() && rz.length >= len)
            {
                val2 = rz.substring(0, len).toUpperCase()
            }
            if(val2 != ostatni)
            {
                sekcjeD.add(val2)
                pozycjeD.add(kolejnyI)
                ostatni = val2
            }
            kolejnyI++
        }
        sekcje = sekcjeD.toTypedArray()
        pozycje = pozycjeD.toTypedArray()
    }

    override fun getCount(): Int
    {
        return getRowCount()
    }

    override fun registerDataSetObserver(observer: DataSetObserver)
    {
        observers.add(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver)
    {
        observers.remove(observer)
    }

    /**
     * Observers may touch views, so a call from the caching thread is reposted to the main looper
     * and runs there later.
     */
    fun notifyDataSetChanged()
    {
        if(Looper.myLooper() != Looper.getMainLooper())
        {
            handlerGłówny.post { notifyDataSetChanged() }
            return
        }
        for(observer in observers)
            observer.onChanged()
    }

    override fun getRowCount(): Int
    {
        return rowCursor.size
    }

    /**
     * Returns 0 until the row is cached and queues its load meanwhile; once the load has notified
     * observers, a repeat call gives the real count.
     */
    override fun getColCount(row: Int): Int
    {
        val rz = nieblokującyDajIKeszujRządekWartości(row)
        return rz?.size() ?: 0
    }

    override fun getItem(row: Int, col: Int): Any?
    {
        var ret: Any? = null
        // getColCount returns 0 for an uncached row, so this returns null until the row is loaded;
        // the blocking fill only covers a row evicted between the two lookups.
        if(row < getRowCount() && col < getColCount(row))
        {
            val rz = keszWartościKolumn[row] ?: blokującyDajIKeszujRządekWartości(row)
            val tytulKafla = rz[col].colVal
            val nazwaKoloru = rowCursor[row]
            ret = PlaylistQueried(rowTag,
                    nazwaKoloru,
                    colTag,
                    tytulKafla, lokalizacja, PlaylistFiled.SortType.TRACKNO)
        }
        return ret
    }

    /**
     * Header view showing the raw row value; the holder kept in the view's tag lets a recycled
     * view skip findViewById.
     */
    fun getLabelView(row: Int, convertView: View?, parent: ViewGroup): View
    {
        var v: View
        val holder: SheetLabelViewHolder
        if(row >= getRowCount() || row < 0)
        {
            throw IndexOutOfBoundsException("getView() nonexistant row,col:" + row)
        }

        if(convertView == null)
        {
            v = inflater.inflate(R.layout.kafelek_header, parent, false)
            holder = SheetLabelViewHolder()
            holder.linijka = v.findViewById(R.id.header) as TextView?

            v.tag = holder
        }
        else
        {
            v = convertView
            holder = convertView.tag as SheetLabelViewHolder
        }
        try
        {
            val rzadekDanych = rowCursor[row]
            holder.linijka?.text = rzadekDanych
        }
        catch(e: CursorIndexOutOfBoundsException)
        {
            holder.linijka?.text = ""
        }

        return v
    }

    override fun getView(row: Int, col: Int, convertView: View?, parent: ViewGroup): View
    {
        var v: View
        val holder: SheetViewHolder
        // The column check uses the non-blocking count, so asking for a tile in a row not yet
        // cached also throws here.
        if(row >= getRowCount() || col >= getColCount(row))
        {
            throw IndexOutOfBoundsException("getView() nonexistant row,col:" + row + "," + col)
        }

        val rzadekDanych = nieblokującyDajIKeszujRządekWartości(row)
        if(convertView == null)
        {
            v = inflater.inflate(R.layout.kafelek, parent, false)
            holder = SheetViewHolder()
            holder.druga = v.findViewById(R.id.druga) as TextView?
            holder.ikonka = v.findViewById(R.id.ikonka) as ImageView?
        }
        else
        {
            v = convertView
            holder = convertView.tag as SheetViewHolder
        }
        v.tag = holder
        // A row evicted after the count check leaves the reused view unchanged and queues a
        // reload.
        if(rzadekDanych == null)
        {
            return v
        }

        if(colTag != TagType.NONE)
            holder.druga?.text = rzadekDanych[col].colVal
        else
            holder.druga?.text = ""
        // The token returned for this image request stays on the holder and is handed back when
        // the view is reused for another tile.
        holder.ikonka?.let { holder.token = context.obtainer.displayIcon(holder.token, it, rzadekDanych[col].kw) }
        return v
    }

    override fun isEmpty(): Boolean
    {
        return rowCursor.isEmpty()
    }

    /**
     * A section number past the end maps to the first row of the last section.
     */
    override fun getPositionForSection(sekcja: Int): Int
    {
        if(sekcja >= pozycje.size)
        {
            return pozycje[pozycje.size - 1]
        }
        return pozycje[sekcja]
    }

    /**
     * Linear search for the section that starts at or before the row and whose successor starts
     * after it. With positions [0, 2, 5], row 3 gives section 1, and rows from 5 onward fall
     * through to the last section.
     */
    override fun getSectionForPosition(szukRząd: Int): Int
    {
        for(k in 0..pozycje.size - 1 - 1 step 1)
        {
            if(pozycje[k] <= szukRząd && szukRząd < pozycje[k + 1])
            {
                return k
            }
        }
        return pozycje.size - 1
    }

    override fun getSections(): Array<Any>
    {
        return sekcje as Array<Any>
    }

    fun getRowValue(row: Int): String
    {
        return rowCursor[row]
    }

    /**
     * Fills the row on the calling thread and retries once on any exception; a second failure
     * propagates to the caller.
     */
    private fun blokującyDajIKeszujRządekWartości(r: Int): KeszowanyRzadek
    {
        try
        {
            keszWartościKolumn.wypełnij(r)
            return keszWartościKolumn[r]
        } catch (e: Exception)
        {
            keszWartościKolumn.wypełnij(r)
            return keszWartościKolumn[r]
        }
    }

    /**
     * Returns the cached row or null. On a miss it queues a one-row range, with arg1 equal to
     * arg2, for the caching thread; an index outside the rows returns null without queueing.
     */
    private fun nieblokującyDajIKeszujRządekWartości(który: Int): KeszowanyRzadek?
    {
        val ret: KeszowanyRzadek?
        if(który >= 0 && który < rowCursor.size)
        {
            ret = keszWartościKolumn[który]
            if(ret == null)
            {
                val message = handlerKeszu.obtainMessage()
                if(message != null)
                {
                    message.arg1 = który
                    message.arg2 = który
                    handlerKeszu.sendMessage(message)
                }
            }
            return ret
        }
        return null
    }

    /**
     * Queues a background fill of 15 rows on each side of the given row, clamped to the row count.
     * For example, row 5 of 100 queues rows 0 through 20.
     */
    fun cacheHint(rząd: Int)
    {
        var first = rząd - 15
        var last = rząd + 15
        if(first < 0)
        {
            first = 0
        }
        if(last > rowCursor.size)
        {
            last = rowCursor.size
        }
        val message = handlerKeszu.obtainMessage()
        if(message != null)
        {
            message.arg1 = first
            message.arg2 = last
            handlerKeszu.sendMessage(message)
        }
    }

    /**
     * Quitting the looper discards fills still queued, and evictAll drops every cached row.
     */
    fun dispose()
    {
        try
        {
            wątekKeszu.quit()
            wątekKeszu.interrupt()
        }
        catch(e: Exception){}
        keszWartościKolumn.evictAll()
    }

    /**
     * Drops fill requests not yet started; a row already being filled still completes and
     * notifies.
     */
    fun usuńKolejkęKeszowania()
    {
        handlerKeszu.removeCallbacksAndMessages(null)
    }

    /**
     * One tile: its column value and the image query built from that value and the row value. A
     * failed query is logged and rethrown, which aborts the fill of the whole row.
     */
    inner class KeszowanaKolumna constructor(var colVal: String, rowVal: String)
    {
        var kw: KwerendaGraficzna
        init
        {
            try
            {
                kw = KwerendaGraficzna.forRowCol(rowTag, rowVal, colTag, colVal)
            } catch (e: Exception)
            {
                Logger.e(e, "problem")
                throw e
            }
        }
    }

    internal inner class KeszowanyRzadek : SparseArray<KeszowanaKolumna>()
    {
        /**
         * Fills only an empty row, keyed 0 to n-1 in the order of the column list, so a second
         * call for the same row changes nothing.
         */
        fun wypełnij(rv: String, c: List<String>)
        {
            if(size() == 0)
            {
                var i = 0
                for(str in c)
                {
                    append(i, KeszowanaKolumna(str, rv))
                    ++i
                }
            }
        }
    }

    private inner class NowyCache constructor(maxSize: Int) : LruCache<Int, KeszowanyRzadek>(maxSize)
    {
        /**
         * A row already present returns at once. Otherwise its columns are queried for the row
         * value, and the finished row is stored and announced.
         */
        fun wypełnij(rz: Int)
        {
            if(get(rz) != null)
            {
                return
            }
            val rowVal = rowCursor[rz]
            val c = ZrodelkoDanych.columnCursorForRow(colTag, rowTag, rowVal, lokalizacja)
            val rowc = KeszowanyRzadek()
            rowc.wypełnij(rowVal, c)
            // Observers run on the main thread: posted there for queued fills on the caching
            // thread, or called directly for blocking fills made on it.
            put(rz, rowc)
            notifyDataSetChanged()
        }
    }

    /**
     * The single-position adapter members return fixed values; the row and column overloads above
     * carry the grid's data.
     */
    override fun getItem(position: Int): Void?
    {
        return null
    }

    override fun getItemId(position: Int): Long
    {
        return 0
    }

    override fun getItemViewType(position: Int): Int
    {
        return 0
    }

    override fun getView(position: Int, convertView: View, parent: ViewGroup): View?
    {
        return null
    }

    override fun getViewTypeCount(): Int
    {
        // Two view types, matching the header and tile layouts inflated above.
        return 2
    }
    override fun hasStableIds(): Boolean
    {
        return false
    }

    inner class HandlerKeszowania(l: Looper) : Handler(l)
    {
        /**
         * Fills every row from arg1 to arg2 inclusive. A failing row is skipped so the rest of the
         * range still loads, and breaking before the increment keeps i from overflowing when last
         * is Int.MAX_VALUE.
         */
        override fun handleMessage(message: Message)
        {
            var i = message.arg1
            val last = message.arg2
            while(i <= last)
            {
                try
                {
                    keszWartościKolumn.wypełnij(i)
                } catch(e: Exception){}
                if(i == last)
                {
                    break
                }
                i++
            }
        }
    }

    internal inner class SheetViewHolder
    {
        var druga: TextView? = null
        var row: Int = 0
        var col: Int = 0
        var ikonka: ImageView? = null
        var token: ValidityToken? = null
    }

    internal inner class SheetLabelViewHolder
    {
        var linijka: TextView? = null
        var row: Int = 0
    }

}
