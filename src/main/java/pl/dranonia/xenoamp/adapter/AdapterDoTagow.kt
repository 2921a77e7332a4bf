/*
 * Shows a playlist as swipeable tag-editing pages, one TagPageFragment per entry, titled with the
 * entry's first line. Fragments are created lazily, cached by position until the pager destroys
 * them, and found again by their playable through lista.find.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.fragment.TagPageFragment
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlaylistFiled

class AdapterDoTagow(fm: FragmentManager,internal var lista:PlaylistFiled,multi: Boolean): FragmentStatePagerAdapter(fm) {
	
	internal var multi=false
	
	init {
		this.multi=multi
	}

	override fun getPageTitle(position:Int):String {
		return lista[position].firstLine()
	}

	var mapa=SparseArray<Fragment>()

	override fun getItem(position:Int):Fragment? {
		var fragment=mapa.get(position)
		if(fragment==null) {
			// The entry must be a Playable, since the cast fails otherwise.
			val xf=lista[position] as Playable<*>
			fragment=TagPageFragment.newInstance(xf,multi)
			mapa.put(position,fragment)
		}
		return fragment
	}

	override fun getCount():Int=lista.size

	override fun destroyItem(container:ViewGroup,position:Int,obj:Any) {
		super.destroyItem(container,position,obj)
		mapa.remove(position)
	}

	/**
	 * A negative result from find means the file left the playlist, so the page is dropped; any
	 * other result is its new position.
	 */
	override fun getItemPosition(fragment:Any):Int {
		val idPochodzenia=(fragment as TagPageFragment).playable
		return lista.find(idPochodzenia as XenoFile).let {
			return when {
				it<0 -> POSITION_NONE
				else -> it
			}
		}
	}
}
