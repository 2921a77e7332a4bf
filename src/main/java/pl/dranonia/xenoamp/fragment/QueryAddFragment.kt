/*
 * Shows tracks grouped by the day they were added, one ViewPager page per add date, each page a
 * criteria page of type ADDDAY built from a row of kursor. kursor is live Realm results, so it is
 * valid only while the Realm opened in onCreateView is open. onDestroyView closes that Realm only
 * after the views are unbound.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import pl.dranonia.android.withView
import pl.dranonia.animation.AccordionTransformer
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterKryteriowDlaPagera
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.XenoUtility

class QueryAddFragment : Fragment() {
    private lateinit var kursor: RealmResults<RTrack>
    private lateinit var realm: Realm
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_added_query, container, false)
        // Each onCreateView opens its own instance and onDestroyView closes it, so the two must
        // stay paired.
        realm = Realm.getDefaultInstance()
        // One result per distinct add date, newest first; tracks with no add date (0) are left out.
        kursor = realm.where(RTrack::class.java).
            notEqualTo("addDate", 0).
            distinct("addDate").
            sort("addDate", Sort.DESCENDING).
            findAll()

        view.withView<ViewPager>(R.id.qapager){
            this.adapter = AdapterKryteriowDlaPagera(kursor, childFragmentManager, CriteriaPageFragmentForMainView.Types.ADDDAY)
            (this as ViewPager).setPageTransformer(false, AccordionTransformer())
        }

        return view
    }

    override fun onDestroyView() {
        XenoUtility.unbindDrawables(view)
        super.onDestroyView()
        // Closed last, after the views and the adapter that reads kursor are gone, because results
        // of a closed Realm can no longer be read.
        realm.close()
    }
}
