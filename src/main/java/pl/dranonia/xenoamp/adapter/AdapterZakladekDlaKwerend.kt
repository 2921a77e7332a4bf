/*
 * Supplies the four query tabs of a pager: added, played, play count and rating. Each tab's
 * fragment sits at the same index as its title in zakładki. getItem looks in mapa first, and
 * destroyItem removes a position from mapa, so the next getItem for that position builds a new
 * fragment.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import com.orhanobut.logger.Logger

import java.util.Vector

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.fragment.QueryAddFragment
import pl.dranonia.xenoamp.fragment.QueryCountFragment
import pl.dranonia.xenoamp.fragment.QueryPlayFragment
import pl.dranonia.xenoamp.fragment.QueryRatingFragment

class AdapterZakladekDlaKwerend(var context: Context, fm: FragmentManager): FragmentStatePagerAdapter(fm) {
    internal var mapa= SparseArray<Fragment>()
    internal var zakładki=Vector<String>()

    init {
        zakładki.add(XenoAmp.context.getString(R.string.queryAdded))
        zakładki.add(XenoAmp.context.getString(R.string.queryPlayed))
        zakładki.add(XenoAmp.context.getString(R.string.queryPlayedCount))
        zakładki.add(XenoAmp.context.getString(R.string.queryRating))
    }

    /**
     * Only positions 2 and 3 are stored in mapa here, so positions 0 and 1 get a new fragment on
     * each call unless mapa already holds one. Any index above 2 yields a rating fragment.
     */
    override fun getItem(numerek: Int): Fragment {
       val zwracany=mapa.get(numerek) ?: (if (numerek==0) QueryAddFragment()
       else if (numerek==1) QueryPlayFragment()
       else {
           val nowy = if (numerek==2) QueryCountFragment() else QueryRatingFragment()
           mapa.put(numerek,nowy)
           nowy
       })
       return zwracany
    }

    override fun getPageTitle(który: Int): String? {
        return zakładki[który]
    }

    override fun getCount(): Int {
        return zakładki.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        Logger.d("Adapter zakładek kwerend usuwa zakładkę:" + zakładki[position]); mapa.remove(position)
    }
}
