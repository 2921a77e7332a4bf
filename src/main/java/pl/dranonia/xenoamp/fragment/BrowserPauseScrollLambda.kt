/*
 * Records the list's first visible adapter position and the top pixel offset of its first child
 * view into a preferences editor, leaving the commit or apply to whoever owns the editor; nothing
 * is written without a layout manager.
 */
package pl.dranonia.xenoamp.fragment

import android.content.SharedPreferences
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

internal class BrowserPauseScrollLambda(private val editor: SharedPreferences.Editor) : (RecyclerView) -> Unit
{
    override fun invoke(recyclerView: RecyclerView)
    {
        val index = (recyclerView.layoutManager as LinearLayoutManager?)?.findFirstVisibleItemPosition()
        var top: Int? = null
        if (index != null)
        {
            val v = recyclerView.getChildAt(0)
            top = v?.top ?: 0
        }
        if (index != null && top != null)
        {
            editor.putInt("listPosition", index)
            editor.putInt("listTop", top)
        }
    }

}
