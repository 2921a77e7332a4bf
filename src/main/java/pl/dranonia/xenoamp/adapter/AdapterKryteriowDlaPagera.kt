/*
 * Pages a ViewPager through the rows of a Realm cursor, one fragment per row, keyed by a timestamp
 * read from each row: RTrack.addDate for ADDDAY and ListenHistory.day for PLAYDAY. getField
 * supplies that value for page titles and for new fragments' criteria. getItemPosition maps an
 * existing fragment back to a row by comparing the same value as a string. Created fragments are
 * cached by position in mapa until the pager destroys them.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.view.PagerAdapter
import android.text.format.DateUtils
import android.util.SparseArray
import android.view.ViewGroup

import com.orhanobut.logger.Logger

import io.realm.RealmResults

import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.ListenHistory
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.fragment.CriteriaPageFragmentForMainView

class AdapterKryteriowDlaPagera(kursor: RealmResults<*>, fm: FragmentManager, private val kolumnaGłówna:CriteriaPageFragmentForMainView.Types) : FragmentStatePagerAdapter(fm) {
    private val kursor:RealmResults<*>
    private val mapa = SparseArray<Fragment>()

    /**
     * Any other column type fails here with an exception, as does a cursor whose rows are not the
     * class matching kolumnaGłówna, so the cursor's element type must agree with the chosen type.
     */
    private fun getField(pos: Int): Long {
        return when(kolumnaGłówna) {
            CriteriaPageFragmentForMainView.Types.ADDDAY -> (kursor.get(pos) as RTrack).addDate
            CriteriaPageFragmentForMainView.Types.PLAYDAY -> (kursor.get(pos) as ListenHistory).day
            else -> throw Exception("Zły adapter!")
        }
    }

    init{
        this.kursor = kursor
    }

    override fun getPageTitle(position: Int): CharSequence {
        // formatDateTime reads the value as epoch milliseconds and shows only the date part.
        val dt = getField(position)
        return DateUtils.formatDateTime(XenoAmp.context, dt, DateUtils.FORMAT_SHOW_DATE)
    }

    override fun getItem(position: Int): Fragment {
        var ret: Fragment? = mapa.get(position)
        if (ret == null) {
            ret = CriteriaPageFragmentForMainView.newInstance(getField(position).toString(), kolumnaGłówna)
            mapa.put(position, ret)
        }

        return ret
    }

    override fun getCount(): Int {
        return kursor.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        Logger.d("AdapterKryteriowDlaPagera: DestroyItem")
        super.destroyItem(container, position, `object`)
        mapa.remove(position)
    }

    /**
     * Scans the cursor in order, comparing each row's key as a decimal string with the fragment's
     * criterium. For example, keys 1000, 2000 and 3000 with criterium "2000" give 1, while "5000"
     * matches nothing and leaves znaleziono false.
     */
    override fun getItemPosition(item: Any): Int {
        var ret = 0
        var znaleziono = false

        for (obecna in kursor) {
            znaleziono = when (kolumnaGłówna) {
                CriteriaPageFragmentForMainView.Types.ADDDAY -> (obecna as RTrack).addDate.toString().equals((item as CriteriaPageFragmentForMainView).criterium)
                CriteriaPageFragmentForMainView.Types.PLAYDAY -> (obecna as ListenHistory).day.toString().equals((item as CriteriaPageFragmentForMainView).criterium)
                else -> throw Exception("Zły adapter!")
            }
            if (znaleziono == true)
                break
            ret++
        }

        if (znaleziono == false)
            ret = -1

        // A fragment whose criterion is no longer in the cursor gets removed
        if (ret < 0)
            ret = PagerAdapter.POSITION_NONE

        return ret
    }
}
