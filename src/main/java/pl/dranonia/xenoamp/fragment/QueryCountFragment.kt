/*
 * Lists the tracks with a non-zero playCount, most played first, in a three-column staggered grid.
 * onCreateView opens a Realm, queries RTrack rows sorted by playCount descending and hands the
 * results to AdapterOdsluchowDlaKursora. The Realm stays open while the view exists and is closed
 * in onDestroyView.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterOdsluchowDlaKursora
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.XenoUtility

class QueryCountFragment : Fragment()
{
	private lateinit var
	kursor: RealmResults<RTrack>

	private lateinit var
	realm: Realm

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		realm = Realm.getDefaultInstance()
		kursor = realm.where(RTrack::class.java).notEqualTo("playCount", 0).sort("playCount", Sort.DESCENDING).findAll()
		val view = inflater.inflate(R.layout.fragment_played_query, container, false)

		withView<RecyclerView>(view, R.id.galeriaOkladek) {
			layoutManager = StaggeredGridLayoutManager(3, StaggeredGridLayoutManager.VERTICAL)
			adapter = AdapterOdsluchowDlaKursora(activity as XenoPokazywaczActivity, kursor)
		}

		return view
	}

	override fun onDestroyView() {
		XenoUtility.unbindDrawables(view)
		super.onDestroyView()
		// Closed only after the view is torn down, because the adapter reads kursor, which belongs
		// to this Realm instance.
		realm.close()
	}
}
