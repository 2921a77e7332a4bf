/*
 * Shows the list returned by `PlaylistFactory.getFavList()` in a vertical RecyclerView, using the
 * same track adapter as the playlist pages, so it can be edited in place. Drawables are unbound
 * when the view is destroyed.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrackowDlaPlaylistNew
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled

/**
 * Fragment edycji listy Ulubionych.
 */
class FavEditFragment: Fragment() {

	/**
	 * Fetched once when the fragment is constructed and reused by every view this fragment
	 * creates.
	 */
	internal var favList: PlaylistFiled = PlaylistFactory.getFavList()

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_favedit, container, false)
		val recy = view.findViewById(R.id.favList) as RecyclerView
		// The adapter receives the activity, the RecyclerView and the list, so `activity` must be
		// a `XenoPokazywaczActivity`.
		val adaptertrackow = AdapterTrackowDlaPlaylistNew(activity as XenoPokazywaczActivity, recy, favList)
		recy.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
		recy.adapter = adaptertrackow
		return view
	}


	override fun onDestroyView() {
		// Unbinding happens before `super.onDestroyView`, while `view` is still set.
		XenoUtility.unbindDrawables(view)
		super.onDestroyView()
	}
}
