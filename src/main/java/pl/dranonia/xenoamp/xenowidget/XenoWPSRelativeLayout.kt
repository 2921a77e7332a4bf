/*
 * Lets a XenoCircleMenu take over touches. While the menu reports jestWidoczne, every touch is
 * intercepted from the children and forwarded to the menu in the menu's own coordinates.
 */
package pl.dranonia.xenoamp.xenowidget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout

/**
 * A custom WPS to intercept events in some parts of this layout
 */
class XenoWPSRelativeLayout(context: Context, attrs: AttributeSet) : RelativeLayout(context, attrs) {
    var menu: XenoCircleMenu? = null
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return menu?.jestWidoczne() ?: false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (menu != null && menu!!.jestWidoczne()) {
            val X = ev.x
            val Y = ev.y

            // Subtracting the menu's left and top converts from this layout's coordinates into the
            // menu's.
            ev.setLocation(X - menu!!.left, Y - menu!!.top)

            return menu!!.onTouchEvent(ev)
        }

        return false
    }
}
