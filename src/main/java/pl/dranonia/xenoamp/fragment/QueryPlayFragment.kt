/*
 * Opens a Realm for the view's lifetime and pages, with an accordion transition, through the
 * distinct days in ListenHistory via AdapterKryteriowDlaPagera in PLAYDAY mode.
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
import pl.dranonia.xenoamp.database.ListenHistory
import pl.dranonia.xenoamp.helper.XenoUtility

class QueryPlayFragment : Fragment() {
    /**
     * Live results owned by realm; they stay readable only while realm is open.
     */
    private lateinit var kursor: RealmResults<ListenHistory>
    private lateinit var realm: Realm
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_added_query, container, false)
        realm = Realm.getDefaultInstance()
        // distinct keeps one record per day and the sort puts the newest first: records on days 3,
        // 3 and 5 yield days 5 then 3.
        kursor = realm.where(ListenHistory::class.java).
            distinct("day").
            sort("day", Sort.DESCENDING).
            findAll()

        view.withView<ViewPager>(R.id.qapager){
            this.adapter = AdapterKryteriowDlaPagera(kursor, childFragmentManager, CriteriaPageFragmentForMainView.Types.PLAYDAY)
            (this as ViewPager).setPageTransformer(false, AccordionTransformer())
        }

        return view
    }

    override fun onDestroyView() {
        XenoUtility.unbindDrawables(view)
        super.onDestroyView()
        // Closed last, after the view and adapter are torn down, matching the getDefaultInstance
        // in onCreateView.
        realm.close()
    }
}
