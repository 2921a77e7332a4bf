/*
 * Builds a radio station search screen whose back arrow pops the fragment back stack. Every edit
 * of the name field schedules a delayed station search. The city, language, country and genre
 * fields load their dropdown suggestions in background tasks and attach them on the UI thread. The
 * genre field also turns typed words into tags in a tag view. Search results are fetched off the
 * main thread, wrapped into an anonymous playlist, and shown by replacing the result list's
 * adapter, while the shared Handler lets a newer keystroke cancel a search still waiting to run.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import cuneyt.example.com.tagview.Tag.Tag
import cuneyt.example.com.tagview.Tag.TagView
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi
import pl.dranonia.android.createTextWatcher
import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.clients.xenoradio.XenoRadioClient
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.PlayableXenoRadio
import pl.dranonia.xenoamp.structures.PlaylistAnonymous

class RadioSearchFragment : Fragment() {
    /**
     * Created with the fragment on the main thread, so delayed searches are posted there; szukaj
     * empties it before posting, so at most one search is pending at a time.
     */
    internal var handler = Handler()

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.radio_search, container, false)
        //ustawienie toolbara
        view.withView<Toolbar>(R.id.radioAB) {
            setTitle(R.string.tbScheduler)
            setNavigationIcon(R.mipmap.ic_action_back)

            XenoUtility.colorizeToolbar(this, XenoUtility.getColorFromResources(
                    this@RadioSearchFragment.activity,
                    R.attr.textColorPrimary))

            setNavigationOnClickListener {
                try {
                    // popBackStack can throw IllegalStateException once the fragment state is
                    // saved; the exception is swallowed, so the back arrow then does nothing.
                    activity?.supportFragmentManager?.popBackStack()
                } catch(ex: IllegalStateException) {
                    //ignored
                }
            }
        }
        view.withView<AutoCompleteTextView>(R.id.name) {
            addTextChangedListener(createTextWatcher {
                afterTextChanged {
                    szukaj()
                }
            })
        }
        view.withView<AutoCompleteTextView>(R.id.city) {
            // Each suggestion list loads on its own; if the response's list is null, the field
            // gets no adapter and offers no dropdown.
            task { XenoRadioClient.getCities() } successUi { cities ->
                cities.city?.let {
                    // The array is sized to the response and filled by index, so three returned
                    // cities give a three-entry dropdown.
                    val cityArray = Array(it.size, {""})
                    for(i in cityArray.indices) {
                        cityArray[i] = it[i].city
                    }
                    setAdapter(
                            ArrayAdapter(this@RadioSearchFragment.activity,
                                    android.R.layout.simple_dropdown_item_1line, cityArray))
                }
            }
        }
        view.withView<AutoCompleteTextView>(R.id.language) {
            task { XenoRadioClient.getLanguages() } successUi { languages ->
                languages.language?.let {
                    val languageArray = Array(it.size, {""})
                    for(i in languageArray.indices) {
                        languageArray[i] = it[i].language
                    }
                    setAdapter(
                            ArrayAdapter(this@RadioSearchFragment.activity,
                                    android.R.layout.simple_dropdown_item_1line, languageArray))
                }
            }
        }
        view.withView<AutoCompleteTextView>(R.id.country) {
            task { XenoRadioClient.getCountries() } successUi { countries ->
                countries.country?.let {
                    val countryArray = Array(it.size, {""})
                    for(i in countryArray.indices) {
                        countryArray[i] = it[i].country
                    }
                    setAdapter(
                            ArrayAdapter(this@RadioSearchFragment.activity,
                                    android.R.layout.simple_dropdown_item_1line, countryArray))
                }
            }
        }
        view.withView<AutoCompleteTextView>(R.id.genre) {
            task { XenoRadioClient.getTags() } successUi { tags ->
                tags.tag?.let {
                    val tagArray = Array(it.size, {""})
                    for(i in tagArray.indices) {
                        tagArray[i] = it[i].tag
                    }
                    setAdapter(
                            ArrayAdapter(this@RadioSearchFragment.activity,
                                    android.R.layout.simple_dropdown_item_1line, tagArray))
                }
            }
            // a separator character closes the typed genre as a new tag
            addTextChangedListener(createTextWatcher {
                afterTextChanged {
                    // Example: typing "rock," ends with a comma, so dropLast(1) gives "rock" and a
                    // "rock" tag is added. A lone space gives a blank string, so no tag is added,
                    // but the field is still cleared.
                    if(it.toString().endsWith(" ")||it.toString().endsWith(";")||it.toString().endsWith(",")) {
                        val dodaj = it.toString().dropLast(1)
                        // trim strips the spaces left around the word, so " jazz;" becomes the tag
                        // "jazz".
                        if (dodaj.isNotBlank()) view?.find<TagView>(R.id.genreTags)?.addTag(Tag(dodaj.trim()))
                        // Clearing fires afterTextChanged again with empty text, which ends with
                        // no separator, so the watcher does not loop.
                        it?.clear()
                    }
                }
            })
        }
        view.withView<TagView>(R.id.genreTags) {
            // A deleted tag is removed by the position the listener reports.
            setOnTagDeleteListener { tagView, tag, i -> remove(i) }
        }

        return view
    }

    // debounced search of stations by the entered name
    fun szukaj() {
        // Drops any search still waiting, so typing "abc" quickly schedules three searches and
        // only the last one runs, once typing pauses for 1000 ms.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({
            task {
                // The name is read when the delayed search runs, not when it was scheduled, so the
                // latest text is used.
                val stations = XenoRadioClient.findStationByName(view?.find<AutoCompleteTextView>(R.id.name)?.text.toString())
                val anonymous = PlaylistAnonymous()
                // A null station list yields an empty playlist, which still replaces the adapter
                // and empties the list.
                stations.full?.forEach {
                    anonymous += PlayableXenoRadio(it)
                }
                anonymous
            } successUi { stations ->
                view?.withView<RecyclerView>(R.id.radioListView) {
                    // The cast requires the fragment to be hosted by XenoPokazywaczActivity.
                    adapter = AdapterTrakowDlaPozostalych(this@RadioSearchFragment.activity as XenoPokazywaczActivity,
                            this, stations)
                }
            }
        }, 1000)
    }
}
