/*
 * Holds the data for one side-menu row: an icon given as a bitmap, resource id or drawable, a
 * label, a click action, and flags for divider or subheader. SideMenuAdapter reads these fields
 * when binding, and Holder caches the row view with its icon and title views.
 */
package pl.dranonia.xenoamp.model

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp

class SideMenuItem(val iconBitmap: Bitmap? = null,
                   icon: Int = 0,
                   text: String = "",
                   action: (View) -> Unit = {},
                   val divider: Boolean = false,
                   val iconDrawable: Drawable? = null,
                   val subheader: Boolean = false,
                   title: Int = -1) {
    // Zero means no resource icon, and the adapter then skips it.
    val iconRes: Int = icon
    var label: String = text
        set(value) {
            field = value
        }

    var onClick: (View) -> Unit = action
        set(value) {
            field = value
        }
    // A title of -1 means no string resource is given.
    init {
        // a string resource, when given, overrides the plain label
        if (title != -1) {
            label = XenoAmp.s(title)
        }
    }



    class Holder(v: View) : RecyclerView.ViewHolder(v) {

        var icon: ImageView? = null
        var label: TextView? = null
        var cały: View
        init {
            cały = v
            // icon and label stay null when the inflated layout lacks that view, which is why the
            // adapter reaches them through safe calls.
            icon = v.findViewById(R.id.icon)
            label = v.findViewById(R.id.title)


        }


    }
}
