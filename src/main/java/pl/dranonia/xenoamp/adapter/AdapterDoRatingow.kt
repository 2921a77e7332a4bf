/*
 * Supplies a view pager with one page per criterion value, each titled with a star rating and
 * backed by a CriteriaPageFragmentForMainView. Fragments are built on demand in getItem, cached by
 * position in a SparseArray and dropped from that cache in destroyItem. After a data change,
 * getItemPosition finds each page again by its criterion value.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import pl.dranonia.xenoamp.fragment.CriteriaPageFragmentForMainView

class AdapterDoRatingow(fm: FragmentManager,internal var wartościKryteriów:List<String>,private var kolumnaGłówna: CriteriaPageFragmentForMainView.Types)
	: FragmentStatePagerAdapter(fm) {
	
	private var mapa=SparseArray<Fragment>()
	/**
	 * The title set depends on the list length: for 5 values the six-entry set is used and
	 * position 2 is titled "***"; for 10 values the half-star set is used and position 3 becomes
	 * "***½".
	 */
	private val gwiazdki=if(wartościKryteriów.size<8) arrayOf("*****","****","***","**","*","") else arrayOf("*****","****½","****","***½","***","**½","**","*½","*","")

	override fun getPageTitle(position:Int):CharSequence {
		return gwiazdki[position]
	}

	override fun getItem(position:Int):Fragment? {
		var fragment=mapa.get(position)
		if(fragment==null) {
			fragment=CriteriaPageFragmentForMainView.newInstance(wartościKryteriów[position],kolumnaGłówna)
			mapa.put(position,fragment)
		}
		return fragment
	}

	override fun getCount():Int=wartościKryteriów.size

	override fun destroyItem(container:ViewGroup,position:Int,obj:Any) {
		super.destroyItem(container,position,obj)
		mapa.remove(position)
	}

	/**
	 * A page whose criterion no longer appears in the list gets POSITION_NONE, so the pager
	 * destroys it; otherwise its current index becomes the page's new position.
	 */
	override fun getItemPosition(fragment:Any):Int {
		val idPochodzenia=(fragment as CriteriaPageFragmentForMainView).criterium
		return wartościKryteriów.indexOf(idPochodzenia).let { i ->
			return when(i) {
				-1 -> POSITION_NONE
				else -> i
			}
		}
	}

	interface Mapownik {
		fun convertPageTitle(co:String):String
	}
}
