/*
 * Walks every visible row of the browser list and recolours it through BrowserRecolorItemLambda,
 * which reaches the activity via this object's fragment.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych

internal class BrowserRecolorLambda(val fragment: BrowserFragment): (RecyclerView) -> Unit
{
    override fun invoke(recyclerView: RecyclerView)
    {
        val pozostalych = recyclerView.adapter as AdapterTrakowDlaPozostalych
        val layoutManager: LinearLayoutManager = recyclerView.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()

        // child views are indexed relative to the first visible adapter position
        for (i in first.rangeTo(last))
        {
            // getChildAt counts from the first visible row: with first 5 and last 9, position 7
            // maps to child 2; a missing child is skipped.
            recyclerView.getChildAt(i - layoutManager.findFirstVisibleItemPosition())?.withView(R.id.calosc, BrowserRecolorItemLambda(this, pozostalych, i))
        }
    }
}
