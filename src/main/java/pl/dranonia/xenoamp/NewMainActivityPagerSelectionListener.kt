/*
 * Moves the pager to the page matching the item picked in a spinner. The pager is looked up
 * through the setup's activity on each selection.
 */
package pl.dranonia.xenoamp

import android.support.v4.view.ViewPager
import android.view.View
import android.widget.AdapterView
import pl.dranonia.android.find

class NewMainActivityPagerSelectionListener internal constructor(private val setup: NewMainActivitySpinnerSetup) : AdapterView.OnItemSelectedListener {

    /**
     * The parameter named id is the item position and is used directly as the page index. Nothing
     * happens if R.id.pager is not found.
     */
    override fun onItemSelected(parent: AdapterView<*>, view: View?, id: Int, rowId: Long) {
        val pager = setup.activity.find<ViewPager?>(R.id.pager)
        if (pager != null) {
            pager.currentItem = id
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {
        //do nothing
    }
}
