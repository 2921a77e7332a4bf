/*
 * Saves the scroll state for one directory as a BrowserPositionCache of its path, the first
 * visible position and the first child's top offset, with 0 when there is no child; nothing is
 * saved without a layout manager.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import pl.dranonia.android.save
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.database.BrowserPositionCache

internal class BrowserSavePositionLambda(private val file: XenoFile) : (RecyclerView) -> Unit
{
    override fun invoke(recyclerView: RecyclerView)
    {
        val rvLayoutManager = recyclerView.layoutManager
        if (rvLayoutManager != null)
        {
            val path = file.path
            val index = (rvLayoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            val v = recyclerView.getChildAt(0)
            val top = v?.top ?: 0
            BrowserPositionCache(path, index, top).save()
        }
    }

}
