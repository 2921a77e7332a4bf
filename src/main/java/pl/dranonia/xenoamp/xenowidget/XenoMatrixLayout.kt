package pl.dranonia.xenoamp.xenowidget

import android.annotation.SuppressLint
import android.content.Context
import android.database.DataSetObserver
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterMacierzy
import pl.dranonia.xenoamp.adapter.MacierzowyAdapterWidokowKafli
import pl.dranonia.xenoamp.helper.XenoUtility

/**
 * The library sheet: one row per row value of the adapter, each a label over a strip of tiles.
 * Dragging up or down scrolls the rows; dragging sideways shifts only the row under the finger.
 * Only the rows and tiles on screen are children; the rest are kept for reuse.
 */
class XenoMatrixLayout(context: Context, attrs: AttributeSet)
    : AdapterMacierzy<MacierzowyAdapterWidokowKafli>(context, attrs) {

    private var adapterek: MacierzowyAdapterWidokowKafli? = null
    private var słuchacz: SheetListener? = null

    /**
     * First row shown. Its top lies przesunięcieY (0 or less) pixels above the top of this view.
     */
    var position = 0
        private set
    private var przesunięcieY = 0

    /**
     * Horizontal shift of each row in pixels, 0 or less. Rows past the end are not shifted.
     */
    var rowShifts = IntArray(0)
        private set

    /**
     * Tile width as a multiple of 120 dp.
     */
    var zoom = 1f
        private set

    private val gęstość = resources.displayMetrics.density
    private val szerokośćPaska = 24 * gęstość
    private var szybkiePrzewijanie = false
    private var przewijaSzybko = false
    private var wysokośćRzędu = 0
    private var wysokośćKafla = 0
    private var ostatniaWskazówka = -1
    private val wolneKafle = ArrayList<View>()
    private val wolneEtykiety = ArrayList<View>()
    private val pasekPaint = Paint()

    // gesture state: 0 until the first scroll step picks the axis
    private var oś = 0
    private var rządPrzesuwany = -1
    private var zaległeX = 0f
    private var zaległeY = 0f

    init {
        pasekPaint.color = XenoUtility.getColorFromResources(context, R.attr.textColorPrimary)
        pasekPaint.alpha = 120
    }

    // The adapter fills rows on its caching thread and tells its observers on the main thread.
    private val obserwator = object : DataSetObserver() {
        override fun onChanged() {
            post { zapomnijKafle(); requestLayout() }
        }
    }

    private val gesty = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            oś = 0
            zaległeX = 0f
            zaległeY = 0f
            rządPrzesuwany = rządPod(e.y)
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            if (oś == 0)
                oś = if (Math.abs(distanceX) > Math.abs(distanceY)) POZIOMO else PIONOWO

            if (oś == POZIOMO) {
                zaległeX -= distanceX
                val krok = zaległeX.toInt()
                zaległeX -= krok
                przesuńRząd(rządPrzesuwany, krok)
            } else {
                zaległeY -= distanceY
                val krok = zaległeY.toInt()
                zaległeY -= krok
                przewiń(krok)
            }
            return true
        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            kafelPod(e)?.let { słuchacz?.onTap(it, uchwyt(it).row, uchwyt(it).col) }
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {
            kafelPod(e)?.let { słuchacz?.onDoubleTap(it, uchwyt(it).row, uchwyt(it).col) }
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            val kafel = kafelPod(e)
            if (kafel != null)
                słuchacz?.onLongTouch(kafel, uchwyt(kafel).row, uchwyt(kafel).col)
            else
                słuchacz?.onLongTouch()
        }
    })

    private fun uchwyt(kafel: View) = kafel.tag as MacierzowyAdapterWidokowKafli.SheetViewHolder

    override fun getAdapter(): MacierzowyAdapterWidokowKafli? = adapterek

    /**
     * A new adapter keeps the first row shown, but drops the row shifts.
     */
    override fun setAdapter(adapter: MacierzowyAdapterWidokowKafli?) {
        adapterek?.unregisterDataSetObserver(obserwator)
        adapterek = adapter
        adapter?.registerDataSetObserver(obserwator)
        zapomnijKafle()
        rowShifts = IntArray(adapter?.getRowCount() ?: 0)
        ostatniaWskazówka = -1
        requestLayout()
    }

    // the tiles shown may hold another adapter's or older data's entries: none of them is kept
    private fun zapomnijKafle() {
        for (i in 0 until childCount) (getChildAt(i).tag as? MacierzowyAdapterWidokowKafli.SheetViewHolder)?.row = -1
    }

    override fun getSelectedView(): View? = null

    override fun setSelection(position: Int) = setSelectionFromTop(position, 0)

    fun setSelectionFromTop(pos: Int, y: Int) {
        position = Math.max(pos, 0)
        przesunięcieY = y
        requestLayout()
    }

    fun setRowShifts(pos: Int, shifts: IntArray) {
        rowShifts = shifts
        setSelectionFromTop(pos, 0)
    }

    fun ustawZoom(z: Float) {
        zoom = z
        wysokośćKafla = 0
        requestLayout()
    }

    /**
     * Enabled, a bar on the right edge shows where the rows shown lie, and dragging there jumps
     * through the rows.
     */
    fun setFastScrollEnabled(b: Boolean) {
        szybkiePrzewijanie = b
        invalidate()
    }

    fun setSłuchaczSzitu(l: SheetListener) {
        słuchacz = l
    }

    /**
     * Lets go of the adapter, the listener and every view. The adapter's own dispose is the
     * caller's.
     */
    fun dispose() {
        adapterek?.unregisterDataSetObserver(obserwator)
        adapterek = null
        słuchacz = null
        removeAllViewsInLayout()
        wolneKafle.clear()
        wolneEtykiety.clear()
    }

    private fun szerokośćKafla(): Int = Math.max((120 * gęstość * zoom).toInt(), 1)

    private fun przesunięcieRzędu(r: Int): Int = if (r < rowShifts.size) rowShifts[r] else 0

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        rozłóż()
    }

    /**
     * A tile whose row and column still fit keeps its entry and is not bound again; the other
     * children go back to the bins and the adapter binds them for the rows that now fit. A row
     * whose tiles are not cached yet keeps its place, empty, until the adapter says they are.
     */
    private fun rozłóż() {
        val związane = HashMap<Pair<Int, Int>, View>()
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            val h = v.tag
            if (h is MacierzowyAdapterWidokowKafli.SheetViewHolder) związane[h.row to h.col] = v else wolneEtykiety.add(v)
        }
        removeAllViewsInLayout()

        val a = adapterek ?: return
        val ileRzędów = a.getRowCount()
        if (position >= ileRzędów) {
            position = Math.max(ileRzędów - 1, 0)
            przesunięcieY = 0
        }
        val szer = width
        val kafelSzer = szerokośćKafla()
        var y = przesunięcieY
        var rząd = position

        while (rząd < ileRzędów && y < height) {
            val etykieta = a.getLabelView(rząd, wolneEtykiety.removeLastOrNull(), this)
            (etykieta.tag as? MacierzowyAdapterWidokowKafli.SheetLabelViewHolder)?.row = rząd
            dodaj(etykieta, szer)
            etykieta.layout(0, y, szer, y + etykieta.measuredHeight)
            y += etykieta.measuredHeight

            val przes = przesunięcieRzędu(rząd)
            for (kol in 0 until a.getColCount(rząd)) {
                val x = przes + kol * kafelSzer
                if (x + kafelSzer <= 0) continue
                if (x >= szer) break
                val kafel = związane.remove(rząd to kol) ?: a.getView(rząd, kol, wolneKafle.removeLastOrNull(), this)
                (kafel.tag as? MacierzowyAdapterWidokowKafli.SheetViewHolder)?.let {
                    it.row = rząd
                    it.col = kol
                }
                dodaj(kafel, kafelSzer)
                kafel.layout(x, y, x + kafelSzer, y + kafel.measuredHeight)
                wysokośćKafla = kafel.measuredHeight
            }
            val kafelWys = if (wysokośćKafla > 0) wysokośćKafla else kafelSzer
            y += kafelWys
            wysokośćRzędu = etykieta.measuredHeight + kafelWys
            rząd++
        }
        wolneKafle.addAll(związane.values)

        if (position != ostatniaWskazówka) {
            ostatniaWskazówka = position
            a.cacheHint(position)
        }
        invalidate()
    }

    private fun dodaj(v: View, szer: Int) {
        addViewInLayout(v, -1, v.layoutParams ?: generateDefaultLayoutParams(), true)
        v.measure(MeasureSpec.makeMeasureSpec(szer, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
    }

    /**
     * o > 0 moves the rows down, towards the first one. The first row stops at the top edge and
     * so does the last.
     */
    private fun przewiń(o: Int) {
        val ile = adapterek?.getRowCount() ?: return
        if (o == 0 || ile == 0 || wysokośćRzędu == 0) return

        przesunięcieY += o
        while (przesunięcieY > 0 && position > 0) {
            position--
            przesunięcieY -= wysokośćRzędu
        }
        while (przesunięcieY <= -wysokośćRzędu && position < ile - 1) {
            position++
            przesunięcieY += wysokośćRzędu
        }
        if ((position == 0 && przesunięcieY > 0) || (position >= ile - 1 && przesunięcieY < 0))
            przesunięcieY = 0

        słuchacz?.onVScroll(if (o > 0) -1 else 1)
        requestLayout()
    }

    /**
     * Shifts keep the row's first tile from leaving the left edge empty and its last tile from
     * leaving the right edge empty.
     */
    private fun przesuńRząd(r: Int, o: Int) {
        val a = adapterek ?: return
        if (o == 0 || r < 0 || r >= a.getRowCount()) return

        if (r >= rowShifts.size)
            rowShifts = rowShifts.copyOf(a.getRowCount())
        val najdalej = Math.min(0, width - a.getColCount(r) * szerokośćKafla())
        rowShifts[r] = (rowShifts[r] + o).coerceIn(najdalej, 0)
        requestLayout()
    }

    private fun rządPod(y: Float): Int =
            if (wysokośćRzędu == 0) -1
            else position + Math.floor(((y - przesunięcieY) / wysokośćRzędu).toDouble()).toInt()

    private fun kafelPod(e: MotionEvent): View? {
        for (i in 0 until childCount) {
            val v = getChildAt(i)
            if (v.tag is MacierzowyAdapterWidokowKafli.SheetViewHolder
                    && e.x >= v.left && e.x < v.right && e.y >= v.top && e.y < v.bottom)
                return v
        }
        return null
    }

    private fun skoczDo(y: Float) {
        val ile = adapterek?.getRowCount() ?: return
        if (ile == 0 || height == 0) return
        val nowa = (y / height * ile).toInt().coerceIn(0, ile - 1)
        if (nowa != position || przesunięcieY != 0) {
            słuchacz?.onVScroll(if (nowa < position) -1 else 1)
            setSelectionFromTop(nowa, 0)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN)
            przewijaSzybko = szybkiePrzewijanie && ev.x >= width - szerokośćPaska

        if (przewijaSzybko) {
            skoczDo(ev.y)
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL)
                przewijaSzybko = false
        } else {
            gesty.onTouchEvent(ev)
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val ile = adapterek?.getRowCount() ?: 0
        if (szybkiePrzewijanie && ile > 0) {
            val góra = height.toFloat() * position / ile
            canvas.drawRect(width - szerokośćPaska / 3, góra, width.toFloat(),
                    góra + Math.max(szerokośćPaska, height.toFloat() / ile), pasekPaint)
        }
    }

    /**
     * r and c are the row and column of the tile touched.
     */
    interface SheetListener {
        /**
         * kierunek is 1 when later rows come into view, -1 when earlier ones do.
         */
        fun onVScroll(kierunek: Int)

        fun onTap(v: View, r: Int, c: Int)

        fun onDoubleTap(v: View, r: Int, c: Int)

        fun onLongTouch(v: View, r: Int, c: Int)

        /**
         * A long touch that is not on a tile.
         */
        fun onLongTouch()
    }

    companion object {
        private const val POZIOMO = 1
        private const val PIONOWO = 2
    }
}
