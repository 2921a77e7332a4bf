/*
 * Shows one page of items that match a single criterion value, as a vertical list. Tracks are
 * matched by rating or by add day, and listen-history entries are matched by play day. newInstance
 * assigns the criterion value and its type straight to fields, and onSaveInstanceState and
 * onCreateView carry them across recreation. onCreateView then runs the Realm query and picks the
 * adapter that fits the result's element type. The Realm opened in onCreateView is closed in
 * onDestroyView, and the adapter's results come from that instance.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.realm.Realm
import io.realm.RealmResults
import io.realm.Sort

import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrackowDlaKalendarza
import pl.dranonia.xenoamp.adapter.AdapterTrackowDlaZapytan
import pl.dranonia.xenoamp.database.ListenHistory
import pl.dranonia.xenoamp.database.RTrack

class CriteriaPageFragmentForMainView: Fragment() {

    /**
     * Holds the value compared against the chosen column as text; dajKursorKryteriów parses it to
     * Int or Long depending on the type.
     */
    lateinit var criterium: String
    private lateinit var kolumna: Types
    private lateinit var realm: Realm
    private lateinit var kursor: RealmResults<*>

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState!!.putString("wartKolumny", criterium)
        outState.putString("kolumna", kolumna.name)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        realm = Realm.getDefaultInstance()
        // Both fields are restored only on recreation; a fresh fragment depends on newInstance
        // having set them, otherwise reading them throws UninitializedPropertyAccessException.
        if (savedInstanceState!=null){
            criterium=savedInstanceState.getString("wartKolumny")
            kolumna=Types.valueOf(savedInstanceState.getString("kolumna"))
        }

        val view = inflater!!.inflate(R.layout.fragment_calendar, container, false)
        kursor = dajKursorKryteriów(kolumna, criterium)
        view.withView<RecyclerView>(R.id.playlistWidget) {
            // PLAYDAY queries ListenHistory and the other types query RTrack, so each unchecked
            // cast must match the branch taken in dajKursorKryteriów.
            adapter = if (kolumna==Types.PLAYDAY)
                            AdapterTrackowDlaKalendarza(activity as XenoPokazywaczActivity, kursor as RealmResults<ListenHistory>)
                       else
                            AdapterTrackowDlaZapytan(activity as XenoPokazywaczActivity, kursor as RealmResults<RTrack>)
            layoutManager= LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        }
        return view
    }

    /**
     * A non-numeric value throws NumberFormatException in every branch. For example, RATING with
     * "8" returns the tracks whose rating10 is 8.
     */
    private fun dajKursorKryteriów(col: Types, value: String): RealmResults<*> =
            when(col){
                        Types.RATING-> realm.where(RTrack::class.java)
                                            .equalTo("rating10", value.toInt())
                                            .sort("rating10", Sort.DESCENDING)
                                            .findAll()
                        // Because zero add dates are excluded before the equality test, the value
                        // "0" always gives an empty result.
                        Types.ADDDAY-> realm.where(RTrack::class.java)
                                            .notEqualTo("addDate", 0)
                                            .equalTo("addDate", value.toLong())
                                            .sort("addDate", Sort.DESCENDING)
                                            .findAll()
                        // Filters on day but orders by date, so the entries within that day come
                        // newest first.
                        Types.PLAYDAY-> realm.where(ListenHistory::class.java)
                                            .equalTo("day", value.toLong())
                                            .sort("date", Sort.DESCENDING)
                                            .findAll()
            }

    override fun onDestroyView() {
        super.onDestroyView()
        realm.close()
    }

    enum class Types{
        ADDDAY,
        PLAYDAY,
        RATING
    }

    companion object {

        /**
         * Values are set on fields rather than in arguments, so after recreation they come back
         * only through onSaveInstanceState.
         */
        fun newInstance(wartKryterium: String, kolumna: Types): Fragment {
            val fragment = CriteriaPageFragmentForMainView()
            fragment.criterium=wartKryterium
            fragment.kolumna=kolumna
            return fragment
        }
    }
}
