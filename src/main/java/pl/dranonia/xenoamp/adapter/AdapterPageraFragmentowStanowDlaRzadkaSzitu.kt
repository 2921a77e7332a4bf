/*
 * Pages a ViewPager through the playlists in a PlaylistFiled, one PlaylistPageFragment each, and
 * registers itself with that collection when constructed. Fragments are created on the first
 * request for a position, cached in mapa, and dropped from the cache when the pager destroys that
 * page, so a later request builds a fresh one.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.util.SparseArray
import android.view.ViewGroup

import pl.dranonia.xenoamp.fragment.PlaylistPageFragment
import pl.dranonia.xenoamp.structures.PlaylistFiled

class AdapterPageraFragmentowStanowDlaRzadkaSzitu(fm: FragmentManager, private val listaList: PlaylistFiled) : FragmentStatePagerAdapter(fm) {
    private val mapa = SparseArray<Fragment>()

    init {
        listaList.registerAdapter(this)
    }

    override fun getItem(position: Int): Fragment{
        var ret:Fragment
        if(mapa.get(position) == null) {
            ret = PlaylistPageFragment.newInstance(listaList[position])
            mapa.put(position, ret)
        } else {
            ret = mapa.get(position)
        }

        return ret
    }

    override fun getCount(): Int {
        return listaList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        mapa.remove(position)
    }
}
