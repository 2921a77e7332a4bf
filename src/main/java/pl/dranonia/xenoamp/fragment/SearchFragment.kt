/*
 * Shows a search screen: a toolbar with a search box above tabs bound to a pager whose adapter is
 * built from the current query. Each keystroke restarts a one-second delay before postuj rebuilds
 * the adapter with the new text. Submitting cancels that delay and rebuilds at once, and postuj
 * keeps the visible page. The query and page are saved in onSaveInstanceState and read back in
 * onCreateView ahead of the arguments. While resumed, the fragment listens on the default EventBus
 * and opens the browser screen when a directory change event arrives.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.os.Handler
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.greenrobot.event.EventBus

import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.animation.CubeOutTransformer
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterFragmenotwyDlaWyszyku
import pl.dranonia.xenoamp.event.EventZmianyKatalogu
import pl.dranonia.xenoamp.helper.XenoUtility

class SearchFragment : Fragment() {

    private var query = ""
    internal var handler: Handler? = Handler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Saved state takes priority over arguments; -1 means no page was given, so the pager
        // keeps its default item.
        val strona: Int =
                if (savedInstanceState != null) {
                    savedInstanceState.getInt("page")
                } else if (arguments != null) {
                    arguments!!.getInt("page")
                } else {
                    -1
                }

        // This local shadows the query field; the field is set from it here and changes later in
        // postuj, and onSaveInstanceState saves the field.
        val query = savedInstanceState?.getString("query") ?: arguments?.getString("query") ?: ""
        this.query = query

        val widok = inflater.inflate(R.layout.fragment_searcher, container, false)

        widok.withView<ViewPager>(R.id.searchPager) {
            adapter = AdapterFragmenotwyDlaWyszyku(childFragmentManager, query)
            setPageTransformer(false, CubeOutTransformer())
            if (strona != -1)
                currentItem = strona
        }

        widok.withView<TabLayout>(R.id.taby) {
            val pager = widok.find<ViewPager>(R.id.searchPager)!!
            setupWithViewPager(pager)
            addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // A null tab falls back to the first page.
                    pager.currentItem = tab?.position ?: 0
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {

                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }
            })
        }

        widok.withView<Toolbar>(R.id.searchAB) {
            setNavigationIcon(R.mipmap.ic_action_back)
            setTitle(R.string.search_hint)
            // Any IllegalStateException from popping the back stack is swallowed, so a failed pop
            // leaves the screen as it is.
            setNavigationOnClickListener { try {
                    activity?.supportFragmentManager?.popBackStack()
                } 
                catch (e: IllegalStateException) { }

            }
            inflateMenu(R.menu.ab_search)
            XenoUtility.colorizeToolbar(this@withView, XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary))

            menu.findItem(R.id.action_search)?.let {
                (it.actionView as SearchView).
                        apply {
                            // Passing false shows the restored text without firing a submit.
                            setQuery(query, false)
                            queryHint = XenoAmp.s(R.string.search_hint)
                            setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                                override fun onQueryTextSubmit(query: String): Boolean {
                                    // Cancels any pending delayed postuj, so older typed text
                                    // cannot replace the submitted query a second later.
                                    this@SearchFragment.handler?.removeCallbacksAndMessages(null)
                                    postuj(query)
                                    return true
                                }

                                override fun onQueryTextChange(newText: String): Boolean {
                                    this@SearchFragment.handler?.removeCallbacksAndMessages(null)
                                    // Debounce: typing "ab" and then "abc" within a second removes
                                    // the callback for "ab". Only "abc" is posted, 1000 ms after
                                    // the last change.
                                    this@SearchFragment.handler?.postDelayed({postuj(newText) }, 1000)
                                    return true
                                }

                            })
                        }

            }


        }

        return widok
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("query", query)
        // The page is saved only while a view exists; otherwise only the query is kept.
        if (view != null) {
            withView<ViewPager>(R.id.searchPager) {
                outState.putInt("page", currentItem)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration is paired with onPause, so events reach this fragment only while it is
        // resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        XenoUtility.unbindDrawables(view)
        super.onDestroyView()

    }

    /**
     * Puts the event's path under "dir" and asks the host activity to switch to the browser
     * fragment.
     */
    fun onEventMainThread(e: EventZmianyKatalogu) {
        val bundle = Bundle()
        bundle.putString("dir", e.data.path)
        (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", bundle, true)
    }

    fun postuj(newText: String?) {
        // Null or empty text is ignored, leaving the previous query and results in place.
        if (XenoUtility.isEmpty(newText))
            return
        // Without a view, the text is dropped and the query field is not updated.
        view?.let {
            query = newText as String
            it.withView<ViewPager>(R.id.searchPager) {
                // The current page is remembered before the adapter is replaced, so the same tab
                // stays selected after the results are rebuilt.
                var page = currentItem
                adapter = AdapterFragmenotwyDlaWyszyku(childFragmentManager, query)
                currentItem = page
            }
        }
    }

}
