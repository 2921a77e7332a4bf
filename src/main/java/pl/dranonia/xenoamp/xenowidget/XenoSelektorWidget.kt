/*
 * A square view that draws a circular track-time ring, a playlist progress arc and an optional arc
 * of coloured pot ticks, and turns one-finger touches on the outer band into seek callbacks.
 * onSizeChanged derives every rectangle and stroke width from the shorter side, and onDraw paints
 * the rings and then, only while fade is above zero and the pot is enabled, the ticks. Callers
 * push state through setTimes, setProgress, setPotTresholds, setPotValue and the colour setters.
 * setPotTresholds must run before the pot is drawn, because it sizes the colour array that
 * regenColors fills. The show and hide methods animate fade through the "Fade" property.
 */
package pl.dranonia.xenoamp.xenowidget

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import pl.dranonia.xenoamp.R

class XenoSelektorWidget(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var krótszy: Int = 0
    private var potMin: Float = 0F
    private var potMax: Float = 0F
    private var potCurrent: Float = 0F
    private var potStepCount: Int = 0
    private var potColor: IntArray = IntArray(0)
    internal var gruboscKolaWyboru: Float = 0F
    internal var plProgressPaint: Paint = Paint()
    internal var potPaint: Paint = Paint()
    private var potOn: Boolean = true
    internal var koloWyboruPaint: Paint = Paint()
    internal var faintBgPaint: Paint = Paint()
    var fade = 0
    internal var kołoAnimator: ObjectAnimator? = null

    private val kwadPotencjometru: RectF = RectF()
    private val kwadratProgTrack: RectF = RectF()
    private val kwadratProgListy: RectF = RectF()
    internal var katOdegrania: Int = 0
    internal var czasOdegrania: Int = 0
    private var srednicaWewnProgress: Int = 0
    private var playTimeTextSize: Float = 0F
    private var progressKtory = 0
    private var progressNaIle = 0
    private var dotykosłuchacz: CircleListener? = null

    private var seeking = false
    private var startColor: Int = 0
    private var endColor: Int = 0
    internal var textColor: Int = 0

    companion object {
        private val stałyInterpolator = LinearInterpolator()
        private const val paintTransparency = 80
    }
    internal var podkładPaint: Paint = Paint()

    init {
        // Index 0 of the returned array matches android.R.attr.color, so textColor takes that
        // style colour or falls back to black.
        val a = context.obtainStyledAttributes(R.style.XenoCircleMenu, intArrayOf(android.R.attr.color, android.R.attr.background))
        try {
            textColor = a.getColor(0, Color.BLACK) //todo - poprawić, bo z initStyleAttr dostaję
        } finally {
            a.recycle()
        }
    }

    /**
     * Both sides are set to the smaller size given, whatever the spec modes, so the view is always
     * measured square.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val min: Int = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
        setMeasuredDimension(min, min)
    }

    override fun onSizeChanged(xwidth: Int, xheight: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(xwidth, xheight, oldw, oldh)

        val plünebreite = krótszy / 8
        val batPaint = Paint()

        krótszy = Math.min(xwidth, xheight)
        // The ring thickness is 10% of the shorter side. For a 400 px view it is 40, the inner
        // diameter is 300, and the pot rectangle spans 50..350.
        gruboscKolaWyboru = krótszy * 0.2f / 2
        playTimeTextSize = plünebreite.toFloat() / 2
        srednicaWewnProgress = krótszy - krótszy / 4

        val a: Int = (xwidth - srednicaWewnProgress) / 2
        val b: Int = (xheight - srednicaWewnProgress) / 2

        kwadPotencjometru[a.toFloat(), b.toFloat(), (xwidth - a).toFloat()] = (xheight - b).toFloat()

        // The playlist arc is inset by about three quarters of the thickness (30 px at 400 px),
        // which places it inside the track arc, inset by a quarter (10 px).
        kwadratProgListy.set(gruboscKolaWyboru / 1.33f,
                gruboscKolaWyboru / 1.33f,
                xwidth.toFloat() - gruboscKolaWyboru / 1.33f,
                xheight.toFloat() - gruboscKolaWyboru / 1.33f)

        kwadratProgTrack.set(gruboscKolaWyboru / 4,
                gruboscKolaWyboru / 4,
                xwidth.toFloat() - gruboscKolaWyboru / 4,
                xheight.toFloat() - gruboscKolaWyboru / 4)

        batPaint.textSize = playTimeTextSize

        podkładPaint.apply {
            // A thin, semi-transparent stroke that draws the unplayed remainder of the track ring.
            color = 0x88000000.toInt()
            strokeWidth = gruboscKolaWyboru / 20
            style = Paint.Style.STROKE
            isAntiAlias = true
        }

        faintBgPaint.apply {
            color = textColor
            alpha = paintTransparency
            // drawFaintProgress overwrites this width with half the thickness before every draw.
            strokeWidth = gruboscKolaWyboru
            style = Paint.Style.STROKE
            isAntiAlias = true
            strokeCap = Paint.Cap.BUTT
        }

        plProgressPaint.apply {
            strokeWidth = gruboscKolaWyboru / 4
            style = Paint.Style.STROKE
            color = textColor
            alpha = paintTransparency
            isAntiAlias = true
        }

        // Colour and alpha are not set here because drawPot sets them for each tick.
        potPaint.apply {
            strokeWidth = gruboscKolaWyboru / 3
            style = Paint.Style.STROKE
            alpha = 255
            setShadowLayer(5F, 4F, 4F, Color.BLACK)
        }

        koloWyboruPaint.apply {
            alpha = 0
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawFaintProgress(canvas)

        if (fade > 0 && potOn) {
            drawPot(canvas)
        }
        val kołoAnimator = this.kołoAnimator

        // The animator only changes fade, so requesting another frame while it runs makes each
        // animated value reach the screen.
        if (kołoAnimator?.isRunning == true) {
            invalidate()
        }
    }

    private fun drawPot(canvas: Canvas) {
         //TODO -  tu mam sprawdzać co który włączony
        for (i in 0..(potCurrentTicks - 1)) {

            if (isPotTickVisible(i)) {
                potPaint.apply {
                    color = potColor[i]
                    alpha = fade
                }
                canvas.drawArc(kwadPotencjometru, potUnitAngle * i + 90, potUnitAngle - 1, false, potPaint)
            }
        }

    }

    private fun drawFaintProgress(canvas: Canvas) {
        faintBgPaint.strokeWidth = gruboscKolaWyboru / 2

        // The played part runs clockwise from the top (270) for katOdegrania degrees, and the
        // background paint draws the rest of the circle.
        canvas.drawArc(kwadratProgTrack, 270f, katOdegrania.toFloat(), false, faintBgPaint)
        canvas.drawArc(kwadratProgTrack, (270 + katOdegrania).toFloat(), (360 - katOdegrania).toFloat(), false, podkładPaint)

        // x is the share of the playlist already done. y adds the current track's share of one
        // item's slot, and integer division truncates that slot. For item 2 of 4 at katOdegrania
        // 180, x is 180, y is 90 * 0.5 = 45, and the arc spans 225 degrees.
        val x = 360f * (progressKtory.toFloat() / progressNaIle)
        val y = if (progressNaIle != 0) ((360 / progressNaIle) * (katOdegrania / 360f)) else 0f

        canvas.drawArc(kwadratProgListy, 270f, x + y, false, plProgressPaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        var handled = false
        val action = ev.actionMasked

        // Touches are only handled with one pointer. A DOWN off the band returns false, so Android
        // sends this view no further events of that gesture.
        if (ev.pointerCount == 1) {
            val progressHit = isOnProgress(ev.x, ev.y)

            if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && progressHit) {
                seeking = true
                dotykosłuchacz?.onSeekBegin()
                handled = true
            } else if (seeking && action == MotionEvent.ACTION_MOVE && progressHit) {
                // A seek opens with a press on the band, reports each move that stays on it, and
                // closes once with onSeekEnd when the finger leaves the band or lifts.
                dotykosłuchacz?.onSeek(getAngle(ev))
                handled = true
            } else if (seeking && action == MotionEvent.ACTION_MOVE && !progressHit) {
                seeking = false
                dotykosłuchacz?.onSeekEnd(getAngle(ev))
                handled = true
            } else if (seeking && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                seeking = false
                dotykosłuchacz?.onSeekEnd(getAngle(ev))
                handled = true
            }
        }
        return handled

    }



    fun setTimes(el: Int, le: Int) {
        czasOdegrania = el

        // -1 resets the ring to empty. Otherwise the angle is el / (el + le) * 360, so el 30 and
        // le 90 give 90 degrees. postInvalidate lets this be called off the UI thread.
        if (czasOdegrania != -1) {
            czasOdegrania = el
            katOdegrania = (czasOdegrania.toFloat() / (czasOdegrania + le) * 360).toInt()
        } else {
            czasOdegrania = 0
            katOdegrania = 0
        }
        postInvalidate()
    }

    fun setProgress(i: Int, nai: Int) {
        // No redraw is requested here, so the new arc shows on the next invalidate.
        progressKtory = i
        progressNaIle = nai
    }

    fun setPotEnabled(t: Boolean) {
        potOn = t
    }

    fun setTouchListener(l: CircleListener) {
        dotykosłuchacz = l
    }

    fun isOnProgress(x: Float, y: Float): Boolean {
        // The distance from the centre must fall between half the inner diameter and half the
        // shorter side, which is 150..200 px for a 400 px view.
        val a = Math.sqrt(((width / 2 - x) * (width / 2 - x) + (height / 2 - y) * (height / 2 - y)).toDouble()).toFloat()
        return srednicaWewnProgress / 2 <= a && a <= Math.min(height / 2, width / 2)
    }

    fun pokażKoło() {
        kołoAnimator?.cancel()
        // With only an end value given, ObjectAnimator starts from the current fade, read through
        // the getter, and moves it to 200 over one second.
        kołoAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofInt("Fade", 200)).setDuration(1000)
        kołoAnimator?.interpolator = stałyInterpolator
        kołoAnimator?.start()
        invalidate()
    }

    fun ukryjKoło() {
        kołoAnimator?.cancel()
        kołoAnimator = ObjectAnimator.ofPropertyValuesHolder(this, PropertyValuesHolder.ofInt("Fade", 0)).setDuration(1000)
        kołoAnimator?.interpolator = stałyInterpolator
        kołoAnimator?.start()
        invalidate()
    }

    private fun getAngle(e: MotionEvent): Float {
        // atan2 gives -180..180 degrees, shifting by 180 and dividing by 360 gives 0..1. Because y
        // grows downward, the value rises clockwise from the left: top is 0.25, right is 0.5,
        // bottom is 0.75.
        return (Math.toDegrees(Math.atan2((e.y - height / 2).toDouble(), (e.x - width / 2).toDouble())) + 180).toFloat() / 360
    }


    fun setPotTresholds(minWart: Float, maxWart: Float) {
        potMin = minWart
        potMax = maxWart
        // The step count is the truncated span, so 0..10 gives 10 ticks and potColor gets one slot
        // per tick.
        potStepCount = (potMax - potMin).toInt()
        potColor = IntArray(potStepCount)
        regenColors()
        invalidate()
    }

    fun setPotValue(v: Float) {
        this.potCurrent = v
        // The value is clamped to [potMin, potMax], which keeps potCurrentTicks within the colour
        // array.
        if(potCurrent >= potMax) potCurrent = potMax
        if(potCurrent <= potMin) potCurrent = potMin

        invalidate()
    }

    val potUnitAngle: Float
        get() = (360 / potStepCount.toDouble()).toFloat()

    val potCurrentTicks: Int
        get() = Math.abs(potMin - potCurrent).toInt()

    private fun isPotTickVisible(ktory: Int): Boolean {
        return ktory + potMin <= potCurrent
    }

    private fun regenColors() {

        var startRed = Color.red(startColor).toFloat()
        var startGreen = Color.green(startColor).toFloat()
        var startBlue = Color.blue(startColor).toFloat()

        var safeCounter = 0

        val endRed = Color.red(endColor).toFloat()
        val endGreen = Color.green(endColor).toFloat()
        val endBlue = Color.blue(endColor).toFloat()

        // Each channel moves linearly by delta per tick, so tick i gets start + i * delta, and the
        // last tick stops one step short of the end colour. Channels are truncated to Int.
        val deltaRed = (endRed - startRed) / potStepCount
        val deltaGreen = (endGreen - startGreen) / potStepCount
        val deltaBlue = (endBlue - startBlue) / potStepCount

        while(safeCounter <= potStepCount-1) {
            potColor[safeCounter] = Color.rgb(startRed.toInt(), startGreen.toInt(), startBlue.toInt())

            startRed += deltaRed
            startGreen += deltaGreen
            startBlue += deltaBlue

            safeCounter++
        }
    }

    fun changeFaintBgColor(tłoDlaKoła: Int) {
        // All three ring paints share the colour at the fixed transparency. Nothing is
        // invalidated, so the change shows on the next draw.
        faintBgPaint.color = tłoDlaKoła
        faintBgPaint.alpha = paintTransparency
        plProgressPaint.color = tłoDlaKoła
        plProgressPaint.alpha = paintTransparency
        podkładPaint.color = tłoDlaKoła
        podkładPaint.alpha = paintTransparency
    }

    fun changePotColors(start: Int, end: Int) {
        startColor = start
        endColor = end

        // An end colour of 0 swaps in a fixed default pair for both ends.
        if(endColor == 0) {
            startColor = 0x2200
            endColor = 0xFFFF00
        }

        regenColors()
        invalidate()
    }

    /**
     * onSeek and onSeekEnd receive the 0..1 fraction from getAngle.
     */
    interface CircleListener {
        fun onSeekBegin()
        fun onSeek(f: Float)
        fun onSeekEnd(f: Float)
    }
}
