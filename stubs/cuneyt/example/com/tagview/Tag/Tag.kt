// Stand-in for the TagView sample library (cuneyt.example.com.tagview, not served): one tag chip's data.
package cuneyt.example.com.tagview.Tag

import android.graphics.Color

class Tag(val value: String) {
    var layoutColor: Int = Color.GRAY
}
