package pl.dranonia.xenoamp.xenowidget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.dsp.GraphicEqualizer
import pl.dranonia.xenoamp.helper.XenoUtility

/**
 * Draws the curve of the equalizer's bands, spaced evenly across the width, from lo at the bottom
 * to hi at the top. Touching or dragging sets the band under the finger to the level at that
 * height.
 */
class EqualizerSurface(context: Context, attrs: AttributeSet?,
                       private val korektor: GraphicEqualizer,
                       private val lo: Float,
                       private val hi: Float) : View(context, attrs) {

    /**
     * Levels as the band listener gives them: the equalizer's value / 100, like lo and hi below.
     */
    private val pasma = FloatArray(korektor.size) { korektor[it] / 100 }
    private val krzywa = Path()
    private val krzywaPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val siatkaPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val kolor = XenoUtility.getColorFromResources(context, R.attr.textColorPrimary)
        krzywaPaint.color = kolor
        krzywaPaint.style = Paint.Style.STROKE
        krzywaPaint.strokeWidth = 3 * resources.displayMetrics.density
        siatkaPaint.color = kolor
        siatkaPaint.alpha = 80
    }

    /**
     * v is the equalizer's value / 100, as GraphicEqualizer's band listener passes it.
     */
    fun setBand(band: Int, v: Float) {
        if (band in pasma.indices)
            pasma[band] = v
        postInvalidate()
    }

    private fun xPasma(i: Int): Float = (i + 0.5f) * width / pasma.size

    private fun yPoziomu(v: Float): Float = height * (hi / 100 - v) / ((hi - lo) / 100)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pasma.isEmpty() || hi <= lo) return

        // the 0 level, when it lies inside the range
        if (lo < 0 && hi > 0)
            canvas.drawLine(0f, yPoziomu(0f), width.toFloat(), yPoziomu(0f), siatkaPaint)

        krzywa.reset()
        krzywa.moveTo(0f, yPoziomu(pasma[0]))
        pasma.forEachIndexed { i, v -> krzywa.lineTo(xPasma(i), yPoziomu(v)) }
        krzywa.lineTo(width.toFloat(), yPoziomu(pasma[pasma.size - 1]))
        canvas.drawPath(krzywa, krzywaPaint)

        val promień = 2 * krzywaPaint.strokeWidth
        pasma.forEachIndexed { i, v -> canvas.drawCircle(xPasma(i), yPoziomu(v), promień, siatkaPaint) }
    }

    /**
     * The value goes through the equalizer, whose band listener then redraws this view.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (pasma.isEmpty() || width == 0 || height == 0) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // Keeps a scrolling parent from taking a vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
                val pasmo = (ev.x / width * pasma.size).toInt().coerceIn(0, pasma.size - 1)
                val poziom = (hi - ev.y / height * (hi - lo)).coerceIn(lo, hi)
                korektor[pasmo] = poziom
                invalidate()
            }
        }
        return true
    }
}
