/*
 * Pages through rating values, one page per label, using AdapterDoRatingow in RATING mode with an
 * accordion transition.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pl.dranonia.android.withView
import pl.dranonia.animation.AccordionTransformer
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterDoRatingow
import pl.dranonia.xenoamp.helper.XenoUtility

class QueryRatingFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_added_query, container, false)
        // A rating step of exactly 1f gives five labels, 10 down to 2 in twos; any other step
        // gives all ten, 10 down to 1.
        val rateList = if(XenoAmp.ratingStep == 1f)
            listOf("10", "8", "6", "4", "2")
        else
            listOf("10", "9", "8", "7", "6", "5", "4", "3", "2", "1")

        view.withView<ViewPager>(R.id.qapager){
            // Pages are nested fragments, so the child fragment manager hosts them.
            this.adapter = AdapterDoRatingow(childFragmentManager, rateList, CriteriaPageFragmentForMainView.Types.RATING)
            (this as ViewPager).setPageTransformer(false, AccordionTransformer())
        }

        return view
    }

    override fun onDestroyView() {
        XenoUtility.unbindDrawables(view)
        super.onDestroyView()
    }
}
