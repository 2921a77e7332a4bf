package pl.dranonia.xenoamp.xenowidget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import pl.dranonia.xenoamp.helper.XenoGestureDetector

/**
 * A transparent view over the now-playing screen. It draws nothing and hands every touch to its
 * detector, which measures the volume angle around the middle of this view.
 */
class XenoGestureOverlay(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var detektor: XenoGestureDetector? = null

    fun setDetector(d: XenoGestureDetector) {
        detektor = d
        d.setVolumeCenter(width / 2f, height / 2f)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        detektor?.setVolumeCenter(w / 2f, h / 2f)
    }

    /**
     * Without a detector the touch passes to the views below.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean = detektor?.onTouchEvent(ev) ?: false
}
