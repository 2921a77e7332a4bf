/*
 * A horizontal drag control shown as centred text. Touches go to a XenoGestureDetector, and its
 * scroll callbacks move a float value between min and max, asking the SuwakListener for the text
 * to display. Each scroll adds the finger's horizontal movement since the previous scroll, scaled
 * by width and speed, so the value shifts from where it was instead of jumping to the touch point.
 * Ending a gesture recycles the stored event in last, so the next drag starts from a zero delta.
 */
package pl.dranonia.xenoamp.xenowidget

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import pl.dranonia.xenoamp.helper.XenoGestureDetector

internal class XenoSuwak : AppCompatTextView {
    
    /**
     * Property initializers run before a secondary constructor body, so wykrywacz already exists
     * when it is handed to the detector here.
     */
    constructor(context: Context, attrs: AttributeSet)
    : super(context, attrs) {
        gestDetector = XenoGestureDetector(context, wykrywacz)
        this.gravity = Gravity.CENTER
        this.textSize = 32f
    }
    
    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
    : super(context, attrs, defStyle) {
        gestDetector = XenoGestureDetector(context, wykrywacz)
    }
    
    fun setMin(m: Float) {
        min = m
    }
    
    fun setMax(m: Float) {
        max = m
    }
    
    /**
     * The value is stored as given, because clamping to min and max happens only in onScroll.
     */
    fun setValue(m: Float) {
        value = m
        if (listener != null) {
            this.text = listener!!.getContentString(value)
        }
    }
    
    fun setSpeed(m: Float) {
        speed = m
    }
    
    fun setUpdateListener(l: SuwakListener) {
        
        listener = l
        
        if (listener != null) {
            this.text = listener!!.getContentString(value)
        }
    }
    
    private var listener: SuwakListener? = null
    private var min = 0f
    private var value = 0f
    private var max = 10f
    private var speed = 10f
    
    /**
     * Returns true for every event, including the first down, so the view keeps receiving the rest
     * of the gesture.
     */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (gestDetector != null)
            gestDetector!!.onTouchEvent(ev)
        return true
    }
    
    /**
     * Interfejs służący do informowania o zmianach wartości suwaka
     */
    internal interface SuwakListener {
        /**
         * Informuje że zkończono gest
         */
        fun onEndGesture(): Boolean
        
        /**
         * Metoda wywoływana gdy zmieni się wartość suwaka
         * @param c Nowa wartość suwaka
         */
        fun onChange(c: Float)
        
        /**
         * Zwraca tekst wyświetlany dla podanej wartości
         */
        fun getContentString(c: Float): String
    }
    
    internal var wykrywacz = object : XenoGestureDetector.OnGestureListener {
        override
        fun onDown(e: MotionEvent): Boolean = false
        
        override fun onScroll(start: MotionEvent, now: MotionEvent, distanceX: Float,
                              distanceY: Float): Boolean {
            
            var przes: Float
            
            // The delta is measured from the previous scroll event, not from start. The first
            // scroll of a gesture adds nothing, because last is cleared when a gesture ends.
            if (last != null) {
                
                przes = now.x - last!!.x
                last!!.recycle()
                last = null
                
            } else {
                przes = 0f
            }
            
            // obtain makes an independent copy that must be recycled, which happens at the next
            // scroll or at gesture end.
            last = MotionEvent.obtain(now)
            
            // The movement is taken as a fraction of the width, then multiplied by speed and by
            // 15. For example, a 30 px drag on a 300 px view with speed 10 gives 30/300*10*15 =
            // 15.
            val przes2 = przes / this@XenoSuwak.width * this@XenoSuwak.speed * 15f
            this@XenoSuwak.value += przes2
            
            // Clamping comes after the addition, so the 15 from that example, starting from 0 with
            // the default max of 10, ends at 10.
            if (this@XenoSuwak.value < this@XenoSuwak.min) {
                
                this@XenoSuwak.value = this@XenoSuwak.min
            }
            
            if (this@XenoSuwak.value > this@XenoSuwak.max) {
                
                this@XenoSuwak.value = this@XenoSuwak.max
            }
            
            // The text is set before onChange, so the view already shows the clamped value when
            // the listener is told.
            if (listener != null) {
                text = listener!!.getContentString(value)
                listener!!.onChange(this@XenoSuwak.value)
            }
            
            return true
        }
        
        internal var last: MotionEvent? = null
        
        override fun onVolumeAngle(actualPotAngle: Float): Boolean = false
        
        override fun onEndGesutre(ev: MotionEvent): Boolean {
            if (last != null) {
                last!!.recycle()
                last = null
            }
            
            if (listener != null) {
                listener!!.onEndGesture()
            }
            
            return false
        }
        
        override fun onShowPress(e: MotionEvent) {}
        
        override fun onSingleTapUp(e: MotionEvent): Boolean = false
        
        override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float,
                             velocityY: Float): Boolean = false
        
        override fun onLongPress(e: MotionEvent) {}
    }
    
    internal var gestDetector: XenoGestureDetector? = null
}
