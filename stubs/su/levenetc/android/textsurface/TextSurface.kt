// Stand-in for TextSurface (su.levenetc.android.textsurface, not served): a FrameLayout that keeps the
// texts played onto it and draws them at their aligned positions; Text and its fluent TextBuilder.
package su.levenetc.android.textsurface

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import su.levenetc.android.textsurface.contants.Align
import su.levenetc.android.textsurface.interfaces.ISurfaceAnimation

class TextSurface @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val teksty = ArrayList<Text>()
    internal var przesX = 0f
    internal var przesY = 0f

    init {
        setWillNotDraw(false)
    }

    fun play(animation: ISurfaceAnimation) {
        for (t in animation.texts) if (t !in teksty) teksty.add(t)
        animation.prepare(this)
        animation.start(this) {}
        invalidate()
    }

    fun removeText(text: Text) {
        teksty.remove(text)
        invalidate()
    }

    /** Where the text lies on the surface, without its animated offsets. */
    internal fun bounds(t: Text): RectF {
        val w = t.width
        val h = t.height
        val odn = t.alignTo
        var left = (width - w) / 2f
        var top = (height - h) / 2f
        // Horizontally only CENTER_OF is followed. The library's LEFT_OF and RIGHT_OF, which put
        // the text beside alignTo, are not checked here, so such a text starts at alignTo's left
        // edge.
        if (odn != null && t.position and Align.SURFACE_CENTER == 0) {
            val r = bounds(odn)
            left = if (t.position and Align.CENTER_OF != 0) r.centerX() - w / 2f else r.left
            top = when {
                t.position and Align.TOP_OF != 0 -> r.top - h
                t.position and Align.BOTTOM_OF != 0 -> r.bottom
                else -> r.centerY() - h / 2f
            }
        }
        return RectF(left, top, left + w, top + h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        for (t in teksty) {
            val r = bounds(t)
            canvas.save()
            canvas.translate(przesX + t.przesX, przesY + t.przesY)
            val ps = punkt(r, t.osSkali)
            canvas.scale(t.skala, t.skala, ps.x, ps.y)
            val p = punkt(r, t.osObrotu)
            canvas.scale(Math.cos(Math.toRadians(t.kątY.toDouble())).toFloat(),
                    Math.cos(Math.toRadians(t.kątX.toDouble())).toFloat(), p.x, p.y)
            if (t.odsłonięcie < 1f) {
                val odsł = r.width() * t.odsłonięcie
                if (t.stronaOdsłony and PRAWA != 0) canvas.clipRect(r.right - odsł, r.top, r.right, r.bottom)
                else canvas.clipRect(r.left, r.top, r.left + odsł, r.bottom)
            }
            t.paint.alpha = (t.alfa * t.widoczność).toInt()
            canvas.drawText(t.text, r.left, r.top + t.linia, t.paint)
            canvas.restore()
        }
    }

    companion object {
        // Sides and pivots as the callers pass them: 1 left, 2 right, 4 top, 16 bottom, 32 centre.
        internal const val LEWA = 1
        internal const val PRAWA = 2
        internal const val GÓRA = 4
        internal const val DÓŁ = 16

        internal fun punkt(r: RectF, strona: Int) = PointF(
                when { strona and LEWA != 0 -> r.left; strona and PRAWA != 0 -> r.right; else -> r.centerX() },
                when { strona and GÓRA != 0 -> r.top; strona and DÓŁ != 0 -> r.bottom; else -> r.centerY() })
    }
}

class Text internal constructor(val text: String, internal val paint: Paint, internal val position: Int, internal val alignTo: Text?) {
    /** Starts as the paint's alpha; the show animations make it opaque. */
    internal var alfa = paint.alpha
    /** Whole pixels, measured at size 100 and scaled, so it always shrinks with the text size. */
    val width: Float
    internal val height: Float
    internal val linia: Float

    // animated state
    internal var widoczność = 1f
    internal var skala = 1f
    internal var osSkali = 0
    internal var kątX = 0f
    internal var kątY = 0f
    internal var osObrotu = 0
    internal var przesX = 0f
    internal var przesY = 0f
    internal var odsłonięcie = 1f
    internal var stronaOdsłony = 0

    init {
        val wzór = Paint(paint)
        wzór.textSize = 100f
        width = Math.floor((wzór.measureText(text) * paint.textSize / 100f).toDouble()).toFloat()
        val fm = paint.fontMetrics
        if (fm.descent > fm.ascent) {
            height = fm.descent - fm.ascent
            linia = -fm.ascent
        } else {
            height = paint.textSize
            linia = paint.textSize * 0.8f
        }
    }
}

class TextBuilder private constructor(private val tekst: String) {
    private var paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var rozmiar: Float? = null
    private var alfa: Int? = null
    private var kolor: Int? = null
    private var pozycja = Align.SURFACE_CENTER
    private var względem: Text? = null

    fun setPaint(paint: Paint): TextBuilder { this.paint = Paint(paint); return this }
    fun setSize(size: Float): TextBuilder { rozmiar = size; return this }
    fun setSize(size: Int): TextBuilder = setSize(size.toFloat())
    fun setAlpha(alpha: Int): TextBuilder { alfa = alpha; return this }
    fun setColor(color: Int): TextBuilder { kolor = color; return this }
    fun setPosition(align: Int): TextBuilder = setPosition(align, null)
    fun setPosition(align: Int, alignTo: Text?): TextBuilder { pozycja = align; względem = alignTo; return this }

    fun build(): Text {
        val p = Paint(paint)
        rozmiar?.let { p.textSize = it }
        kolor?.let { p.color = it }
        alfa?.let { p.alpha = it }
        return Text(tekst, p, pozycja, względem)
    }

    companion object {
        @JvmStatic
        fun create(text: String) = TextBuilder(text)
    }
}
