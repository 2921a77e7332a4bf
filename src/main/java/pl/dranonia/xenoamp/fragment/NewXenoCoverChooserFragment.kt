/*
 * Lets the user pick a new cover image from candidates that several cover plugins find for a
 * query, shown in a grid. A search runs inside a LongTaskFragment added under the tag
 * "AlbumArtSearch". The task fills the shared list znalezioneOkladki, whose registered grid
 * adapter then refreshes. Typing in the toolbar SearchView replaces the query and restarts the
 * search, and aktualneZadanie marks the newest task so a replaced task's results and UI callbacks
 * are ignored. Choosing an image renames its file onto the current query's icon name, then
 * switches to another fragment.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ProgressBar
import com.orhanobut.logger.Logger
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi
import pl.dranonia.android.withView
import pl.dranonia.data.NotifyingVector
import pl.dranonia.threading.LongTaskFragment
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterInternetImageDlaList
import pl.dranonia.xenoamp.covers.InternetowaOkladka
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.covers.PluginOkladekFanart
import pl.dranonia.xenoamp.covers.PluginOkladekInternet
import pl.dranonia.xenoamp.covers.PluginOkladekLastfm
import pl.dranonia.xenoamp.covers.PluginOkladekLokalnych
import pl.dranonia.xenoamp.covers.PluginOkladekMusicbrainz
import pl.dranonia.xenoamp.covers.Typ
import pl.dranonia.xenoamp.helper.XenoUtility

class NewXenoCoverChooserFragment : Fragment() {

    /**
     * The query being searched. It comes from the arguments or saved state and is replaced by
     * changeQuery when the user types.
     */
    private var aktualnaKwerenda:KwerendaGraficzna? = null

    /**
     * Volatile because the task's background block reads it to check whether it is still the
     * newest task.
     */
    @Volatile
    private var aktualneZadanie: LongTaskFragment<Unit>? = null

    /**
     * Cleared at each restart and filled by the running task. It is also saved in
     * onSaveInstanceState so results survive recreation.
     */
    internal var znalezioneOkladki: NotifyingVector<InternetowaOkladka> = NotifyingVector<InternetowaOkladka>()

    internal var handler = Handler()

    public val listener = object: android.support.v7.widget.SearchView.OnQueryTextListener{
        override fun onQueryTextChange(newText: String?): Boolean {
            // Cancels any pending restart, so each keystroke resets the one-second wait.
            handler.removeCallbacksAndMessages(null)
            // Only 4 or more characters schedule a restart. For example, shortening the text to
            // "abc" cancels the pending search and starts none.
            if( (newText?.length ?: 0) > 3 ) {
                // restart the search once typing pauses for a second
                handler.postDelayed({
                    // If the current query is null, it stays null.
                    aktualnaKwerenda = aktualnaKwerenda?.changeQuery(newText ?: "")
                    zastąpFragment()
                }, 1000)
            }
            return true
        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            // Returning false leaves the submit to the SearchView's default handling. Searching is
            // driven only by text changes.
            return false
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelableArray("okladki", znalezioneOkladki.toTypedArray())
        outState.putParcelable("query",aktualnaKwerenda)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Kept across rotation, as its search task is: the task fills this instance's list and views.
        retainInstance = true

        aktualnaKwerenda = if( savedInstanceState != null ){
            val oks = savedInstanceState.getParcelableArray("okladki")
            // An empty saved array leaves the list as it was.
            if( oks != null && oks.size != 0 ) {
                znalezioneOkladki.clear()
                for (i in oks) {
                    znalezioneOkladki.add(i as InternetowaOkladka)
                }
            }
            savedInstanceState.getParcelable<KwerendaGraficzna>("query")
        }else
            arguments!!.getParcelable("query")
        val fm = fragmentManager!!
        // Starts a search only if no task fragment exists, so a task still running across
        // recreation is not started twice.
        if (fm.findFragmentByTag("AlbumArtSearch") == null)
            zastąpFragment()
    }

    /**
     * Clears the results, cancels and removes the old task, shows the spinner and adds a new task.
     * Both commits allow state loss because the delayed restart can fire after state has been
     * saved.
     */
    private fun zastąpFragment(){
        val fm = fragmentManager!!
        val tf = fm.findFragmentByTag("AlbumArtSearch") as LongTaskFragment<*>?
        znalezioneOkladki.clear()
        if (tf != null) {
            tf.cancel()
            fragmentManager?.beginTransaction()?.remove(tf)?.commitAllowingStateLoss()
        }
        withView<ProgressBar>(this,R.id.progress_spinner){
            visibility = View.VISIBLE
        }
        val tf2 = dajNowyFragmentPobierania()
        fragmentManager?.beginTransaction()?.add(tf2,"AlbumArtSearch")?.commitAllowingStateLoss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.cover_chooser_new,container,false)
        withView<Toolbar>(view,R.id.cchooserAB){
                inflateMenu(R.menu.ab_cchooser)
                setTitle(R.string.coverChangeCover)
                setNavigationIcon(R.mipmap.ic_action_back)
                XenoUtility.colorizeToolbar(this,XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary))
                setNavigationOnClickListener {
                    try {
                        // popBackStack throws IllegalStateException once state is saved. That case
                        // is ignored.
                        activity!!.supportFragmentManager.popBackStack()
                    }catch (e:java.lang.IllegalStateException){}
                }
                menu.findItem(R.id.action_search)?.actionView?.let { it as SearchView }?.apply {
                    queryHint = XenoAmp.s(R.string.search_hint)
                    isSubmitButtonEnabled = false
                    setOnQueryTextListener(listener)
                }
            }
            withView<ProgressBar>(view,R.id.progress_spinner){
                setVisibility(View.VISIBLE)
            }
        return view
    }

    override fun onResume() {
        super.onResume()
        ustawGalerię()
    }

    /**
     * Runs on every resume, so the grid gets a fresh adapter over the same shared list.
     */
    private fun ustawGalerię(){
        withView<GridView>(this,R.id.galeriaOkladek){
            adapter = AdapterInternetImageDlaList(activity as XenoPokazywaczActivity, znalezioneOkladki)
            // Registering the adapter lets additions to the list refresh the grid.
            znalezioneOkladki.registerAdapter(adapter)
            onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
                val i = adapter.getItem(position) as InternetowaOkladka?
                if (i != null) {
                    // Renames the chosen image's file to the current query's icon name with
                    // ".png". The !! requires a current query.
                    val przetwarzana = KwerendaGraficzna(i)
                    Logger.d("Renaming:" + przetwarzana.icon + " to " + aktualnaKwerenda!!.icon)
                    Pokazywacz.renameCover(przetwarzana.icon + ".png", aktualnaKwerenda!!.icon + ".png")
                    Pokazywacz.kopnijObrazki()
                }
                (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.WPSFragment",null,false)
            }
        }
    }

    override fun onDestroyView() {
        XenoUtility.unbindDrawables(view)
        super.onDestroyView()
        // Drops a pending search restart so it cannot fire after the view is gone.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Builds a task that queries plugins in a fixed order per query type. ALBUM uses five plugins,
     * ARTIST uses three and OTHER uses only the internet plugin. Any other type adds nothing.
     */
    fun dajNowyFragmentPobierania(): LongTaskFragment<Unit> {
        val lt = LongTaskFragment<Unit>()
        // Set before the task runs, so the identity checks below see this task as the newest.
        aktualneZadanie = lt
        lt.run {
            if (aktualnaKwerenda?.type === Typ.ALBUM) {
                // Each plugin has its own try, so a failing plugin is skipped and the rest still
                // run.
                try {
                    showProgress(PluginOkladekMusicbrainz.name)
                    // Results are added only while this task is still the newest. This stops a
                    // replaced task from refilling the list that the new search just cleared.
                    PluginOkladekMusicbrainz().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: java.lang.Exception){}
                try {
                    showProgress(PluginOkladekLastfm.name)
                    PluginOkladekLastfm().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
                try {
                    showProgress(PluginOkladekFanart.name)
                    PluginOkladekFanart().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
                try {
                    showProgress(PluginOkladekLokalnych.name)
                    PluginOkladekLokalnych().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
                try {
                    showProgress(PluginOkladekInternet.name)
                    PluginOkladekInternet().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
            } else if (aktualnaKwerenda?.type === Typ.ARTIST) {
                try {
                    showProgress(PluginOkladekLastfm.name)
                    PluginOkladekLastfm().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
                try {
                    showProgress(PluginOkladekFanart.name)
                    PluginOkladekFanart().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
                try {
                    showProgress(PluginOkladekInternet.name)
                    PluginOkladekInternet().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
            } else if (aktualnaKwerenda?.type === Typ.OTHER) {
                try {
                    showProgress(PluginOkladekInternet.name)
                    PluginOkladekInternet().runQuery(aktualnaKwerenda!!).let { if (aktualneZadanie === lt) znalezioneOkladki.addAll(it) }
                }catch (e: Exception){}
            }
        }.successUi {
            // Results of a replaced task leave the toolbar alone.
            if (aktualneZadanie !== lt) return@successUi
            withView<Toolbar>(this@NewXenoCoverChooserFragment,R.id.cchooserAB){
                title = getString(R.string.Done)
            }
        }.failUi {
            if (aktualneZadanie !== lt) return@failUi
            withView<Toolbar>(this@NewXenoCoverChooserFragment,R.id.cchooserAB){
                title = getString(R.string.error)
            }
        }.alwaysUi{
            if (aktualneZadanie !== lt) return@alwaysUi
            withView<ProgressBar>(this@NewXenoCoverChooserFragment,R.id.progress_spinner){
                visibility = View.GONE
            }
            // Removes the finished task fragment. Here a plain commit is used, and an
            // IllegalStateException from it is ignored.
            val ltf = fragmentManager?.findFragmentByTag("AlbumArtSearch") as LongTaskFragment<*>?
            if (ltf != null) {
                try {
                    fragmentManager?.beginTransaction()?.remove(ltf)?.commit()
                }catch (e: IllegalStateException){}
            }
        }
        return lt
    }

    fun showProgress(progress:String){
        withView<Toolbar>(this,R.id.cchooserAB){
           // The title change is posted to the toolbar, so it runs on the UI thread even when
           // showProgress is called from elsewhere.
           post {
                title = progress
           }
        }
    }
}
