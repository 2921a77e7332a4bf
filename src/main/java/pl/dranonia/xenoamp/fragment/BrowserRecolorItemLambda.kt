/*
 * Colours the calosc view group of one list row, passing whether the adapter item at the row's
 * position is in the active playlist, so the row reflects playlist membership.
 */
package pl.dranonia.xenoamp.fragment

import android.view.ViewGroup
import android.widget.RelativeLayout
import pl.dranonia.android.find
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.helper.XenoUtility

internal class BrowserRecolorItemLambda(private val owner: BrowserRecolorLambda, private val adapter: AdapterTrakowDlaPozostalych, private val position: Int) : (RelativeLayout) -> Unit
{
    override fun invoke(layout: RelativeLayout)
    {
        XenoUtility.setColors(owner.fragment.activity, (layout.find(R.id.calosc) as ViewGroup), PlaylistIndex.activePlaylistContains(adapter.getItem(position)))
    }
}
