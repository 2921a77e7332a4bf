// Stand-in for the TagView sample library (cuneyt.example.com.tagview, not served): called when a
// chip's delete mark is tapped.
package cuneyt.example.com.tagview.Tag

fun interface OnTagDeleteListener {
    fun onTagDeleted(view: TagView?, tag: Tag?, position: Int)
}
