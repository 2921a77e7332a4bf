/*
 * Builds a fixed set of five search result tabs for one query string, each a PlaylistPageFragment
 * sorted by title. The tab position picks both the title resource and the search directory that
 * the query is appended to. Fragments are cached per position and forgotten when the pager
 * destroys them.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import pl.dranonia.io.FSXeno
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.fragment.PlaylistPageFragment
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class AdapterFragmenotwyDlaWyszyku(fm: FragmentManager,private val query: String): FragmentStatePagerAdapter(fm) {
	/**
	 * The order here must match the position cases in getItem, because a tab's title and its
	 * search kind are both chosen by the same index.
	 */
	private val zakładki = intArrayOf(R.string.searchTitle, R.string.searchAlbum, R.string.searchArtist, R.string.searchGenre, R.string.search8Tracks)
	private val mapa = SparseArray<Fragment>()
	
	override fun getPageTitle(który: Int): String {
		return XenoAmp.s(zakładki[który])
	}
	
	override fun getItem(widokId: Int): Fragment {
		var fragment = mapa.get(widokId)
		if (fragment == null) {
			var entry: XenoEntry? = null
			// Each tab turns into a directory path plus "?" and the query; positions 0 to 3 search
			// tracks, albums, artists and genres, and any other position, here only 4, searches
			// playlists.
			when (widokId) {
				0 -> entry = Entry(FSXeno.FSDIR_SEARCH_TRACK + "?" + query)
				1 -> entry = Entry(FSXeno.FSDIR_SEARCH_ALBUM + "?" + query)
				2 -> entry = Entry(FSXeno.FSDIR_SEARCH_ARTIST + "?" + query)
				3 -> entry = Entry(FSXeno.FSDIR_SEARCH_GENRE + "?" + query)
				else -> entry = Entry(FSXeno.FSDIR_SEARCH_PLAYLIST + "?" + query)
			}
			fragment = PlaylistPageFragment.newInstance(entry, PlaylistFiled.SortType.TITLE)
			mapa.put(widokId, fragment)
		}
		return fragment
	}
	
	override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
		super.destroyItem(container, position, obj)
		mapa.remove(position)
	}
	
	override fun getCount(): Int {
		return zakładki.size
	}
}
