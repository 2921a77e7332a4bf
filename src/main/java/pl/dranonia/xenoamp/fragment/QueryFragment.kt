/*
 * Shows a tab strip bound to a ViewPager filled by AdapterZakladekDlaKwerend, under a toolbar
 * whose back button pops the activity's fragment back stack. The pager gets its adapter before the
 * TabLayout is bound to it, and tab selection drives the pager page.
 */
package pl.dranonia.xenoamp.fragment

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pl.dranonia.android.withView
import pl.dranonia.animation.CubeOutTransformer
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterZakladekDlaKwerend
import pl.dranonia.xenoamp.helper.XenoUtility

class QueryFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_query, container, false)
        val pager = view.findViewById(R.id.queryPager) as ViewPager
        // Nested pages need childFragmentManager; activity!! throws if the fragment is detached.
        pager.adapter = AdapterZakladekDlaKwerend(activity!!, childFragmentManager)

        pager.setPageTransformer(false, CubeOutTransformer())
        view.withView<TabLayout>(R.id.sliding_tabs){
            (this as TabLayout).setupWithViewPager(pager)
            (this as TabLayout).setOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
                // Selecting tab n shows page n; the lambda is invoked at once, so the override
                // returns Unit.
                override fun onTabSelected(tab: TabLayout.Tab) = { pager.currentItem = tab.position }()
                override fun onTabReselected(tab: TabLayout.Tab) { }
                override fun onTabUnselected(tab: TabLayout.Tab) { }
            })
        }
        view.withView<Toolbar>(R.id.queryAB){
            (this as Toolbar).setNavigationIcon(R.mipmap.ic_action_back)
            (this as Toolbar).setTitle(R.string.mainMenuFlow)
            XenoUtility.colorizeToolbar(this, XenoUtility.getColorFromResources(this@QueryFragment.activity as Context?, R.attr.textColorPrimary))
            this.setNavigationOnClickListener {
                try {
                    // popBackStack throws IllegalStateException after the manager has saved its
                    // state; the catch makes the tap do nothing then.
                    activity?.supportFragmentManager?.popBackStack()
                } catch (ise: IllegalStateException){}
            }
        }
        return view
    }

    override fun onDestroyView() {
        // Runs before super.onDestroyView so the root view is still available.
        XenoUtility.unbindDrawables(view)
        super.onDestroyView()
    }


}
