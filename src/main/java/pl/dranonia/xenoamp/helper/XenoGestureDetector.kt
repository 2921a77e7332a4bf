package pl.dranonia.xenoamp.helper

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent

/**
 * The platform GestureDetector plus two things it lacks: the end of a gesture (finger lifted) and
 * the angle of the finger around a centre point, summed over the gesture, which turns volume.
 */
class XenoGestureDetector(context: Context?, private val słuchacz: OnGestureListener) {

    private var środekX = 0f
    private var środekY = 0f
    private var ostatniKąt = 0f
    private var kątSkumulowany = 0f

    private val wykrywacz = GestureDetector(context, object : GestureDetector.OnGestureListener {
        override fun onDown(e: MotionEvent): Boolean = słuchacz.onDown(e)

        override fun onShowPress(e: MotionEvent) = słuchacz.onShowPress(e)

        override fun onSingleTapUp(e: MotionEvent): Boolean = słuchacz.onSingleTapUp(e)

        // e1 is null when the detector missed the down event; the current event stands in for it.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean =
                słuchacz.onScroll(e1 ?: e2, e2, distanceX, distanceY)

        override fun onLongPress(e: MotionEvent) = słuchacz.onLongPress(e)

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean =
                słuchacz.onFling(e1 ?: e2, e2, velocityX, velocityY)
    })

    /**
     * The point the volume angle is measured around, in the coordinates of the events passed in.
     */
    fun setVolumeCenter(x: Float, y: Float) {
        środekX = x
        środekY = y
    }

    /**
     * Every move reports the angle summed since the gesture began, in radians, growing clockwise
     * on screen. Only lifting the finger ends a gesture: a cancel (a parent taking the events)
     * does not.
     */
    fun onTouchEvent(ev: MotionEvent): Boolean {
        var obsłużone = wykrywacz.onTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                ostatniKąt = kąt(ev)
                kątSkumulowany = 0f
            }
            MotionEvent.ACTION_MOVE -> {
                val teraz = kąt(ev)
                var krok = teraz - ostatniKąt
                // Crossing the left of the centre jumps by 2π; the step is taken the short way.
                if (krok > Math.PI) krok -= (2 * Math.PI).toFloat()
                else if (krok < -Math.PI) krok += (2 * Math.PI).toFloat()
                ostatniKąt = teraz
                kątSkumulowany += krok
                obsłużone = słuchacz.onVolumeAngle(kątSkumulowany) || obsłużone
            }
            MotionEvent.ACTION_UP -> obsłużone = słuchacz.onEndGesutre(ev) || obsłużone
        }
        return obsłużone
    }

    private fun kąt(ev: MotionEvent): Float =
            Math.atan2((ev.y - środekY).toDouble(), (ev.x - środekX).toDouble()).toFloat()

    /**
     * Like GestureDetector.OnGestureListener, with the end of the gesture and the volume angle.
     */
    interface OnGestureListener {
        fun onDown(e: MotionEvent): Boolean

        fun onShowPress(e: MotionEvent)

        fun onSingleTapUp(e: MotionEvent): Boolean

        fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean

        fun onLongPress(e: MotionEvent)

        fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean

        /**
         * Called when the finger is lifted.
         */
        fun onEndGesutre(ev: MotionEvent): Boolean

        /**
         * Called on every move with the angle summed since the gesture began.
         */
        fun onVolumeAngle(cumAngle: Float): Boolean
    }
}
