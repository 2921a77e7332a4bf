/*
 * Browses folders and keeps a history of visited paths. Each directory change cancels the listing
 * still being built and saves the old list's scroll position. It then pushes the new path onto the
 * history, rebuilds the breadcrumb bar and starts an async listing whose success or failure is
 * handled on the UI thread by helper objects. EventBus events drive directory changes,
 * recolouring, share and password dialogs, Dropbox and OAuth sign-in, and tutorial steps. They
 * reach the fragment only between onResume and onPause. The back key and parentDir walk the
 * history backwards and pop the fragment back stack once there is nowhere left to go.
 */
package pl.dranonia.xenoamp.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import co.metalab.asyncawait.async

import kotlin.jvm.internal.Ref

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.Stack
import java.util.Timer

import nl.komponents.kovenant.CancelablePromise
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.failUi
import nl.komponents.kovenant.ui.successUi

import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.clients.DropBoxClient
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.threading.asyncCreator
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.OauthActivity
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych
import pl.dranonia.xenoamp.event.EventAuthDropBox
import pl.dranonia.xenoamp.event.EventOAuth
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.event.EventProsbyHasla
import pl.dranonia.xenoamp.event.EventPrzerwania
import pl.dranonia.xenoamp.event.EventTrackAction
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.event.EventZmianyAktywnejListy
import pl.dranonia.xenoamp.event.EventZmianyKatalogu
import pl.dranonia.xenoamp.event.EventZmianyWPlayliscie
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.xenowidget.XenoTutorialOverlay

class BrowserFragment() : Fragment(), XenoTutorialOverlay.Event, NewMainActivity.FragmentInterface {

    private var marchewaTimer : Timer? = null

    /**
     * Created in onCreateView only when the tutorial is on, so it stays null otherwise;
     * onTutorialStepChange dereferences it with !!.
     */
    private var tutorial : XenoTutorialOverlay? = null

    /**
     * Posts the delayed "reading directory" dialog in changeDir.
     */
    var handlerDialogu = Handler()

    /**
     * The listing currently shown; its location is the key used when saving scroll positions and
     * the starting point for parentDir.
     */
    var lista: PlaylistFiled = PlaylistAnonymous();

    /**
     * Paths visited, with the current directory on top because changeDir pushes every path it
     * opens.
     */
    private var history : Stack<String> = Stack<String>()

    /**
     * Sort order passed to asyncCreator; persisted under "browserSortOrder2" in onPause and read
     * back in onViewCreated.
     */
    var kolejnosc = PlaylistFiled.SortType.TITLE

    /**
     * True when the fragment got no "dir" argument; only then is the history read from and written
     * to the history file.
     */
    private var asBrowser : Boolean = true

    // promise of the directory listing currently being built
    private var kreator : CancelablePromise<PlaylistFiled, Exception> = task {
        // Starts as an already-created task so that changeDir and EventPrzerwania always have a
        // promise to cancel.
        PlaylistAnonymous()
    } as CancelablePromise<PlaylistFiled, Exception>;

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        var rootView = inflater.inflate(R.layout.fragment_browser, container, false)

        rootView.withView(R.id.swipeContainer, BrowserRefreshSetup(this))

        rootView.withView(R.id.browserAB, BrowserToolbarSetup(this))

        if(XenoAmp.tutorialOn()) tutorial = XenoTutorialOverlay(XenoAmp.context, "browsertorial", this, rootView)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A null arguments bundle also counts as blank, so a fragment created without arguments
        // acts as the browser.
        asBrowser = arguments?.getString("dir").isNullOrBlank()

        if(asBrowser) wczytajHistorię()

        // The popped path goes straight back onto the stack in changeDir, so it is not lost; with
        // an empty history the browser opens at FSDIR_XENOROOT.
        val path = arguments?.getString("dir") ?: (if(history.size > 0)history.pop() else FSXeno.FSDIR_XENOROOT)

        var shared = activity!!.getPreferences(Context.MODE_PRIVATE);

        // valueOf throws if the stored name is not one of the SortType constants.
        kolejnosc = PlaylistFiled.SortType.valueOf(shared.getString("browserSortOrder2", PlaylistFiled.SortType.TITLE.name))

        changeDir(XenoFile(path))
    }

    override fun onPause() {
        super.onPause()

        // Saves the position of the directory being left before the global scroll state and sort
        // order go into the same editor, which is applied once.
        zapisPozycjiListy(lista.location)

        var shared = activity!!.getPreferences(Context.MODE_PRIVATE);
        var pos = shared.edit()

        withView(R.id.fileBrowserListView, BrowserPauseScrollLambda(pos))

        pos.putString("browserSortOrder2", kolejnosc.name)

        pos.apply()

        // While unregistered, the onEventMainThread handlers below receive nothing, so breadcrumb
        // clicks and auth results are not acted on.
        EventBus.getDefault().unregister(this)

        marchewaTimer?.cancel()

        tutorial?.usuń(activity)
    }

    override fun onResume() {
        super.onResume()

        EventBus.getDefault().register(this);

        // Back from Dropbox's sign-in screen: its token is stored and the folder that asked for it opens.
        if(!DropBoxClient.isBound() && DropBoxClient.takeAccToken()) changeDir(history.lastOrNull()?.let { XenoFile(it) })

        if(XenoAmp.tutorialOn()) tutorial?.let {
            it.naWierzch(activity)
            // The tutorial appears a second after resuming, through a fresh Handler.
            Handler().postDelayed({ tutorial?.show() }, 1000L)
        }
    }

    override fun onDestroyView() {
        // Stops any listing still in progress before the views it would fill are torn down.
        lista.abortCreation()
        XenoUtility.unbindDrawables(view)

        super.onDestroyView()
    }

    fun showShareDialog(){
        // Only one share dialog is shown at a time, found by its tag; this one starts at "smb:/".
        if(activity!!.supportFragmentManager.findFragmentByTag(DialogFragmentAddShare.TAG) == null){
            var dialog = DialogFragmentAddShare.newInstace(XenoFile("smb:/"))
            dialog.show(activity!!.supportFragmentManager, DialogFragmentAddShare.TAG);
        }
    }

    internal fun toggleSelection(){
        // The RecyclerView is null when the view is gone; the event carries it together with the
        // current list.
        EventBus.getDefault().post(EventTrackAction(view?.find<RecyclerView>(R.id.fileBrowserListView), lista))
    }

    /**
     * Compares only against the top, so only consecutive repeats are dropped: with [a, b], pushing
     * b leaves it unchanged, while pushing a gives [a, b, a].
     */
    private fun pushHistoryNoDups(push: String){
        if(history.size >= 1) {
            if(history.peek() != push) history.push(push)
        }else history.push(push)
    }

    internal fun changeDir(nowaScieżka : XenoFile?){
        kreator.cancel(InterruptedException())
        lista.abortCreation()

        // Runs before the adapter below is swapped for an empty one, because the old list's
        // position can no longer be read after that swap.
        zapisPozycjiListy(lista.location)

        val nowaScieżka = nowaScieżka ?: Entry(FSXeno.FSDIR_XENOROOT) as XenoFile

        pushHistoryNoDups(nowaScieżka.path)

        // The history file is written before the listing loads, so it holds the new path even if
        // that listing fails.
        if(asBrowser) zapiszHistorię()

        kreator.cancel(InterruptedException())

        // The reading dialog is delayed by a second so that it does not appear for a quick
        // listing.
        handlerDialogu.postDelayed({
            pokażDialogCzytania()
        }, 1000);

        withView(R.id.progress, ChangeDirShowProgress)

        withView<RecyclerView>(R.id.fileBrowserListView){
            // An empty adapter hides the old directory's entries while the new one is being read.
            adapter = AdapterTrakowDlaPozostalych((activity as XenoPokazywaczActivity), this,  PlaylistAnonymous())
            layoutManager = LinearLayoutManager(activity, OrientationHelper.VERTICAL, false);
        }

        // "/sdcard/Music/" splits into "", "sdcard", "Music", "" and the trailing empty part is
        // dropped, which gives crumbs "/", "sdcard/" and "Music/" with targets "/", "/sdcard/" and
        // "/sdcard/Music/".
        var cząstki = nowaScieżka.path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

        // jeśli root, dzelimy jak trza
        if(nowaScieżka.path == "/"){
            // "/" alone splits into empty parts only, and all of them are dropped; this single
            // empty part yields one "/" crumb instead of none.
            cząstki = Array(1){""}
        }

        var kumulacja = ""

        withView<LinearLayout>(R.id.breadcrumbs){

            removeAllViews()

            for(i in 0 until cząstki.size){
                kumulacja += cząstki[i] + "/"

                var tvb = activity!!.layoutInflater.inflate(R.layout.breadcrumb, null) as TextView

                // Each listener captures the prefix built so far and posts a directory-change
                // event instead of calling changeDir directly.
                tvb.setOnClickListener(BreadcrumbListener(kumulacja))
                tvb.text = "${cząstki[i]}/"

                addView(tvb)
            }
        }

        withView(R.id.breadscroll, ChangeDirAutoScroll)

        // Kept in kreator so that a later changeDir or EventPrzerwania can cancel it; the
        // successUi and failUi handlers run on the main thread.
        kreator = asyncCreator(nowaScieżka, kolejnosc)
            .successUi(ChangeDirPlaylistLoaded(this, nowaScieżka))
            .failUi(ChangeDirFailed(this)) as CancelablePromise<PlaylistFiled, Exception>
    }

    // remembers the list position under a per-directory key
    private fun zapisPozycjiListy(lokacja: XenoFile) {
        // No position is stored for a list whose location reports isNull.
        if(lokacja.isNull()){
            return;
        }

        withView(R.id.fileBrowserListView, BrowserSavePositionLambda(lokacja))
    }

    /**
     * Counterpart of zapisPozycjiListy, looked up by the directory's name key.
     */
    internal fun odzyskPozycjiListy(lokalizacjaName: String) {
        withView(R.id.fileBrowserListView, ScrollToSavedPosition(lokalizacjaName))

    }

    internal fun refreshMenu(menu: Menu){
        var item = menu.findItem(R.id.br_menu_fav)

        if(item == null) return

        var x = item.subMenu
        // The favourites submenu is cleared and rebuilt each time the menu is refreshed.
        x.clear()

        var iterator = 0

        // Everything after refreshFavMenu runs only once the favourites are in the submenu.
        async {
            refreshFavMenu(x, Ref.IntRef().apply { element = 1 })

            // The add-share entry is visible only when the previous fragment was the network share
            // screen.
            x.findItem(R.id.action_add_network_share)?.isVisible = XenoAmp.previousFragmentName == "pl.dranonia.xenoamp.fragment.NetworkShareFragment";

            if(x.findItem(R.id.action_add_dropbox) == null
                    && ((XenoAmp.building.variant.productFlavor.dimension?:"x") == "store" && !DropBoxClient.isBound())){
                iterator++
            }

            // usuwamy te elementy, który reprezentują zbindowanych albo dropboxa, kiedy wersja jest darmowa
            repeat(iterator){
                // Removes from the end of the submenu as many items as iterator counted, which is
                // zero or one.
                x.removeItem(x.getItem(x.size()-1).itemId)
            }
        }
    }

    fun parentDir(){
        lista.abortCreation()

        // backstackiem
        if(!asBrowser && history.size <= 1) activity!!.supportFragmentManager.popBackStack()
        // backstackiem
        else if(history.size <= 1 && lista.location.equals(FSXeno.FSDIR_XENOROOT)) activity!!.supportFragmentManager.popBackStack()
        else{
            if(XenoAmp.tutorialOn()) EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.BACKIUP))

            try {
                // With one entry or none, the history is reset and the parent folder opens; the
                // FSDIR_XENOROOT fallback covers a list whose location reports isNull.
                if(history.size <= 1) {
                    history.clear()

                    if (lista.location.isNull()) changeDir(XenoFile(FSXeno.FSDIR_XENOROOT))
                    else changeDir(lista.location.parentFile);
                }else{
                    // Pops the current directory, then the one before it, which changeDir pushes
                    // back: [root, a, b] becomes [root, a] and opens a.
                    history.pop()
                    var going = history.pop()

                    Logger.d("Going down the history:$going")

                    changeDir(XenoFile(going))
                }

            } catch(e: Exception) {
                Logger.d("Problem z nową playlistą:", e);
            }
        }
    }

    private fun wczytajHistorię(){
        // A missing or unreadable history file leaves the history empty, because every exception
        // here is ignored.
        history.clear()

        try {
            BufferedReader(InputStreamReader(FileInputStream(File(XenoAmp.dataDir(), "__HISTORY__.m3u8")))).use {
                var line = it.readLine()

                while (line != null) {
                    // Consecutive duplicate lines in the file collapse into one entry.
                    pushHistoryNoDups(line)

                    line = it.readLine()
                }
            }
        }catch(e: Exception){}
    }

    private fun zapiszHistorię(){
        try {
            FileOutputStream(File(XenoAmp.dataDir(), "__HISTORY__.m3u8")).use {
                // A Stack iterates from bottom to top, so the file lists the paths oldest first,
                // one per line, and reading it back rebuilds the same order.
                for(i in history){
                    it.write(i.toByteArray())
                    it.write(10)
                }

            }
        } catch(e: Exception) {
            Logger.d("Problem writing history:", e);
        }
    }

    private fun przekoloruj(){
        withView(R.id.fileBrowserListView, BrowserRecolorLambda(this))
    }

    fun onEventMainThread(e : EventZmianyAktywnejListy){
        przekoloruj()
    }

    fun onEventMainThread(e : EventPodaniaOGraniePlaylisty){
        // Jumps to the WPS fragment when a playlist is played and straightToWPS is set.
        if(XenoAmp.straightToWPS){
            (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.WPSFragment", null, false)
        }
    }

    inner class BreadcrumbListener(val ście : String) : View.OnClickListener {
        override fun onClick(v: View) {
            EventBus.getDefault().post(EventZmianyKatalogu(Entry(ście) as XenoFile))
        }

    }

    fun onEventMainThread(e: EventZmianyKatalogu){
        changeDir(e.data)
    }

    fun onEventMainThread(e: EventProsbyHasla){
        if(activity!!.supportFragmentManager.findFragmentByTag(DialogFragmentAddShare.TAG) == null){
            var dialog = DialogFragmentAddShare.newInstace(XenoFile(e.data.path))
            dialog.show(activity!!.supportFragmentManager, DialogFragmentAddShare.TAG);
        }
    }

    fun onEventMainThread(e : EventZmianyWPlayliscie){
        // Recolours only when the changed playlist is the one stored at dirMetaEngine.
        if(e.data.location.equals(FSXeno.dirMetaEngine)){
            przekoloruj()
        }
    }

    fun onEventMainThread(e: EventPrzerwania){
        kreator.cancel(InterruptedException())
    }

    fun onEventMainThread(e: EventAuthDropBox){
        // False starts Dropbox sign-in, whose token onResume collects; true reloads the current
        // folder.
        if(!e.data) DropBoxClient.obtainAccToken()
        else changeDir(lista.location)
    }

    fun onEventMainThread(e: EventOAuth){
        if(!e.data){
            // Opens the services folder first, then starts OauthActivity for a result with the
            // event's request code; that result goes to the activity.
            changeDir(XenoFile(FSXeno.FSPATH_XENO_SERVICES))

            var intent = Intent(activity, OauthActivity::class.java)
            intent.action = "pl.dranonia.xenoamp.SoundCloudAuth"
            intent.putExtra("authPage", e.authPage)
            intent.putExtra("serviceName", e.serviceName)
            intent.putExtra("color", e.color)

            activity!!.startActivityForResult(intent, e.rc)
        }
    }

    private fun pokażDialogCzytania(){
        // Skips the dialog when the activity is gone or one is already showing; an
        // IllegalStateException from show, for example after the state is saved, is swallowed.
        if(activity != null && activity!!.supportFragmentManager != null && activity!!.supportFragmentManager.findFragmentByTag(DialogFragmentDirReading.TAG) == null) {
            try {
                var dialog = DialogFragmentDirReading.newInstace()
                var args = Bundle()

                args.putString("message", XenoAmp.context.getString(R.string.dirReading));

                dialog.arguments = args
                dialog.show(activity!!.supportFragmentManager, DialogFragmentDirReading.TAG);
            }catch(e: IllegalStateException){}
        }
    }

    internal fun schowajDialogCzytania(){
        // Does nothing without a view; a listing that finishes after the view is destroyed leaves
        // the dialog alone.
        if(view == null) return

        var dirrd = activity!!.supportFragmentManager.findFragmentByTag(DialogFragmentDirReading.TAG) as DialogFragmentDirReading?

        try {
            if (dirrd != null) dirrd.dismiss();
        }catch(e: IllegalStateException){}
    }

    override fun onTutorialStepChange(nowy_krok: Int) {
        if(view == null) return

        var calosc: View? = view!!.findViewById(R.id.calosc)

        // The step number is compared with Strony ordinals: 0 points at toolbar child 1, 1 points
        // at the calosc view, and 2 or higher removes the overlay.
        if(nowy_krok == Strony.BACKIUP.ordinal){
            var menu = view!!.findViewById<View>(R.id.browserAB) as Toolbar
            var item = menu.getChildAt(1)

            // When the target view fails sprawdź, the step shows no hint.
            if(!tutorial!!.sprawdź(item))return

            tutorial!!.ustawRąsięNaŚrodku(item)
            tutorial!!.animujKlik()
            tutorial!!.setText(R.string.tutBrowsCont1)
        }else if(nowy_krok == Strony.KLIKTRACKA.ordinal){
            if(!tutorial!!.sprawdź(calosc)) return

            tutorial!!.ustawRąsięNaŚrodku(calosc)
            tutorial!!.animujKlik()
            tutorial!!.setText(R.string.tutBrowsCont2)
        }else{
            if(nowy_krok >= Strony.END.ordinal) {
                tutorial!!.usuń(activity)
            }else tutorial!!.stopAnim()
        }
    }

    fun onEventMainThread(e: EventTriggeraTutoriala){
        val co = e.data

        if(!XenoAmp.tutorialOn()){
            Logger.d("Błąd: tutorial off, ale event przyszedł!")
            return;
        }

        Logger.d("Tutorial event:${co}")

        if(tutorial == null) return

        // Only BACKIUP and TRACKSELECTED advance the overlay, and only when it is already at the
        // matching Strony step.
        when(co){
            EventTriggeraTutoriala.Typy.BACKIUP -> {
                Logger.d("Wywołuję advance")

                tutorial?.advanceJeśliJestNaKroku(BrowserFragment.Strony.BACKIUP)
            }
            EventTriggeraTutoriala.Typy.TRACKSELECTED -> {
                tutorial?.advanceJeśliJestNaKroku(BrowserFragment.Strony.KLIKTRACKA)
            }
            else -> { }
        }
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)

        // The activity must be a NewMainActivity; this fragment becomes its callback until
        // onDetach clears it.
        if (context is NewMainActivity) {
            context.fragmentCallback = this@BrowserFragment
        } else {
            throw RuntimeException(context!!.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()

        (activity as NewMainActivity).fragmentCallback = null
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // The back key is consumed whenever any history remains; returning false leaves the key to
        // the activity.
        if(keyCode == KeyEvent.KEYCODE_BACK && history.size > 0){
            parentDir()

            return true;
        }

        return false
    }

    /**
     * The order of these constants defines the tutorial step numbers used in onTutorialStepChange.
     */
    enum class Strony {
        BACKIUP, KLIKTRACKA, END;
    }
}
