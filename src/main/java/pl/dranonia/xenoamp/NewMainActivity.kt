/*
 * Runs the player's main screen. onCreate sets theme, locale, drawers, sliding panel, pager and
 * toolbar, and newChangeToFragment swaps screens inside the single fragmentContainer. The activity
 * stays bound to XenoAmpService from onStart to onStop and listens on EventBus from onResume to
 * onPause. Playback state and metadata come both from the bound service and from bus events, and
 * zmieńStan and zmieńTrack render them. Incoming intents, voice results and activity results are
 * turned into fragment changes or playback requests posted on the bus. Calibration results are
 * stored first and shown as dialogs in the next onResumeFragments.
 */
package pl.dranonia.xenoamp

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.app.SearchManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.speech.RecognizerIntent
import android.support.design.widget.Snackbar
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.content.ContextCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.support.v4.view.GravityCompat
import android.support.v4.view.ViewPager
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.MediaRouteButton
import android.support.v7.app.MediaRouteDialogFactory
import android.support.v7.media.MediaControlIntent
import android.support.v7.media.MediaRouteSelector
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import com.crashlytics.android.Crashlytics
import com.google.zxing.integration.android.IntentIntegrator
import com.inscription.WhatsNewDialog
import com.mariosangiorgio.ratemyapp.RateMyApp
import com.orhanobut.logger.Logger
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import de.greenrobot.event.EventBus

import java.util.Locale
import java.util.StringTokenizer

import nl.komponents.kovenant.task

import pl.dranonia.android.bundleOf
import pl.dranonia.android.broadcastReceiver
import pl.dranonia.android.find
import pl.dranonia.android.kitkatOrNewer
import pl.dranonia.android.withView
import pl.dranonia.animation.Animatory
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.FSXeno
import pl.dranonia.io.FSsoundCloud
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.event.BuggyVolumeEvent
import pl.dranonia.xenoamp.event.EventKomunikatuBledu
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.event.EventProsbyOZgodeNaGooglePlay
import pl.dranonia.xenoamp.event.EventTrackAction
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.event.EventZabiciaSerwisu
import pl.dranonia.xenoamp.event.EventZmianyAktywnejListy
import pl.dranonia.xenoamp.event.EventZmianyWPlayliscie
import pl.dranonia.xenoamp.fragment.ConditionalDialogFragment
import pl.dranonia.xenoamp.fragment.DialogFragmentRoomEQName
import pl.dranonia.xenoamp.fragment.DialogFragmentSimpleMessage
import pl.dranonia.xenoamp.fragment.DialogFragmentSprzedawca
import pl.dranonia.xenoamp.fragment.DialogFragmentVolumeWarn
import pl.dranonia.xenoamp.fragment.WPSFragment
import pl.dranonia.xenoamp.helper.IMMLeaks
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.PlaylistQueried
import pl.dranonia.xenoamp.sync.FastSynchronizer
import pl.dranonia.xenoamp.xenoservice.LocalBinder
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import pl.dranonia.xenoamp.xenoservice.XenoSyncService

/**
 * The activity passes itself as the ServiceConnection. bindService in onStart and unbindService in
 * onStop and in the service-kill event all refer to this one object, so a second unbind lands in
 * onStop's catch.
 */
class NewMainActivity : XenoPokazywaczActivity(), PopupMenu.OnMenuItemClickListener, ActivityCompat.OnRequestPermissionsResultCallback, ServiceConnection, TextView.OnEditorActionListener {

    /**
     * onKeyUp asks this for the back key after the panel and navigation drawer, and before the
     * back stack. A callback that returns true consumes the key. While it is null, no fragment
     * intercepts back.
     */
    var fragmentCallback: FragmentInterface? = null
    /**
     * Set in onActivityResult (request code 100) and cleared in onResumeFragments. The dialog
     * waits until fragments are resumed instead of opening inside the result callback.
     */
    private var pokażDialogHpEq = false
    /**
     * The room-calibration counterpart of pokażDialogHpEq, set by request code 101. If both flags
     * are set, onResumeFragments handles this one first.
     */
    private var pokażDialogRoomEq = false
    /**
     * Set when creating the long-click popup menu fails with NoClassDefFoundError.
     * onResumeFragments then shows a message dialog tagged "samsungbe".
     */
    private var samsungFail = false
    /**
     * Non-null only between onServiceConnected and a disconnect or the service-kill event. Every
     * use goes through ?., so volume keys, back handling and redraws do nothing while unbound.
     */
    internal var serwis: XenoAmpService? = null
    /**
     * Holds the last state passed on from the bus. Events whose state code matches it are dropped.
     */
    private var staryStan: PlaybackStateCompat? = null
    /**
     * Holds the "equalizers" extra of the latest calibration result. Showing the dialog does not
     * clear it, so it lasts until the next calibration result.
     */
    private var tablicaWynikówEQ: IntArray? = null
    /**
     * Registered in onResume and unregistered in onPause. Any package broadcast whose data URI
     * contains "xeno" (case-sensitive) reruns jażmijeSmukwijne. For example,
     * "package:pl.dranonia.xenoamp" matches.
     */
    private val instalReceiver = broadcastReceiver { _, intent ->
        intent.data?.toString()?.let {
            if (it.contains("xeno")) jażmijeSmukwijne()
        }
    }
    /**
     * Stays -1 until a calibration result arrives, then holds 100 or 101. The naming dialog
     * receives it.
     */
    private var calibrationReqCode = -1
    /**
     * A builder, not a built selector. przygotujLewąSzufladę builds a fresh selector from it on
     * every call and accepts routes that offer live audio or remote playback.
     */
    val mediaRouterSelector: MediaRouteSelector.Builder

    init {
        mediaRouterSelector = MediaRouteSelector.Builder()
                .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
                .addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)
    }

    /**
     * The contract a fragment implements and stores in fragmentCallback to see back presses first.
     */
    interface FragmentInterface {
        fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean
    }

    /**
     * The system calls this when the service process ends unexpectedly. Clearing serwis makes the
     * ?. calls skip it until the connection is restored.
     */
    override fun onServiceDisconnected(name: ComponentName?) {
        serwis = null
    }

    /**
     * Takes the service from its LocalBinder and renders its current playback state and metadata
     * at once, so the screen matches the service without waiting for the next bus event.
     */
    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        serwis = (service as LocalBinder<XenoAmpService>).service
        serwis?.playbackState?.let { zmieńStan(it) }
        zmieńTrack(serwis?.metadata)
    }

    /**
     * Immersive flags are lost when the window loses focus. This reapplies them each time focus
     * returns, unless XenoAmp.disableImmersive is set. The whole body, including the super call,
     * runs only on KitKat and newer.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        if (kitkatOrNewer()) {
            super.onWindowFocusChanged(hasFocus)

            if (hasFocus && !XenoAmp.disableImmersive) {
                window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme must be set before super.onCreate and setContentView, so that every inflated
        // view uses the chosen theme.
        setTheme(XenoAmp.selectedTheme)
        super.onCreate(savedInstanceState)

        IMMLeaks.fixFocusedViewLeak(application)
        // jażmijeSmukwijne itself sets XenoAmp.sprawdzony to true, so later creations skip this
        // call.
        if (!XenoAmp.sprawdzony) jażmijeSmukwijne()

        // The cover animation type comes from the active theme's xenoCoverAnim attribute, read as
        // a string, so switching theme also switches the animation.
        TypedValue().let {
            theme.resolveAttribute(R.attr.xenoCoverAnim, it, true)
            Animatory.setAnimType(it.coerceToString().toString())
        }

        // The stored "langPref" must have at least six characters: characters 0–1 become the
        // language and 4–5 the country. The fallback is only the default locale's country, such as
        // "PL", so substring(4, 6) throws. The empty catch then leaves the locale unchanged.
        try {
            val commonPreferences = XenoAmp.commonPreferences
            val localeString = commonPreferences.getString("langPref", Locale.getDefault().country)
            val lang = localeString.substring(0, 2)
            val country = localeString.substring(4, 6)
            val locale = Locale(lang, country)
            Locale.setDefault(locale)
            val config = Configuration()
            config.locale = locale
            // Sets both the JVM default locale and the base context's resource configuration, so
            // later string lookups and formatting use the chosen language.
            baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        } catch(e: Exception) {

        }

        // Every withView and find call below needs this layout to be set first.
        setContentView(R.layout.toolbar_main_act)

        // On KitKat and newer the panel ignores touch dragging, so code must open and close it
        // through zamknijSzufladę and otwórzSzufladę.
        if (kitkatOrNewer()) {
            withView<SlidingUpPanelLayout>(R.id.slidingPanel) {
                isTouchEnabled = false
            }
        }
        // After recreation the fragment manager restores the container's fragment itself.
        // WPSFragment is only added when nothing was restored, which avoids stacking a second
        // copy.
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        if (currentFragment == null) {

            newChangeToFragment("pl.dranonia.xenoamp.fragment.WPSFragment", null, false)
        }

        // The same setup runs again when the favourites playlist changes; see the
        // EventZmianyWPlayliscie handler.
        przygotujLewąSzufladę(PlaylistFactory.getFavList())
        withView(R.id.drawer_layout, NewMainActivityDrawerSetup(this))

        // "page2" is written by onSaveInstanceState as the active playlist path. On a fresh start
        // the pager opens at FSXeno.dirMetaEngine instead.
        val selectedPath = if (savedInstanceState != null) savedInstanceState.getString("page2") else FSXeno.dirMetaEngine

        withView(R.id.spinner_toolbar, NewMainActivitySpinnerSetup(this))

        withView(R.id.pager, PagerSetup(this, selectedPath))

        // The chwytak view is the drag handle. The collapsed height uses the same
        // uchwyt_szuflady_height dimension that sizes the filler view added in
        // przygotujLewąSzufladę.
        withView<SlidingUpPanelLayout>(R.id.slidingPanel) {
            setDragView(this@NewMainActivity.find<View>(R.id.chwytak))
            setPanelHeight(resources.getDimension(R.dimen.uchwyt_szuflady_height).toInt())
            addPanelSlideListener(PanelStateListener())
        }

        withView(R.id.playlistAB, ToolbarSetup(this))

        // Uses the framework android.widget.PopupMenu. A NoClassDefFoundError raised while setting
        // this up is caught and recorded in samsungFail instead of crashing creation.
        try {
            withView<View>(R.id.playlistAB) {
                setOnLongClickListener {

                    android.widget.PopupMenu(this@NewMainActivity, it).let { popupMenu ->

                        val menu = popupMenu.menuInflater

                        menu.inflate(R.menu.menu_new_list, popupMenu.menu)
                        popupMenu.show()
                    }

                    true
                }
            }
        } catch (e: NoClassDefFoundError) {
            samsungFail = true
        }

        // Requests use codes 1, 2 and 4. onRequestPermissionsResult acts only on code 1, the
        // read-storage grant.
        XenoAmp.wyżebżżePermisję(this@NewMainActivity, Manifest.permission.READ_EXTERNAL_STORAGE, 1)
        XenoAmp.wyżebżżePermisję(this@NewMainActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE, 2)
        XenoAmp.wyżebżżePermisję(this@NewMainActivity, Manifest.permission.MEDIA_CONTENT_CONTROL, 4)

    }

    /**
     * Configures the cast button with a freshly built route selector, fills the navigation list
     * through SideMenuSetup with the given favourites, then appends a filler view as tall as the
     * collapsed panel to layoutSzuflady.
     */
    private fun przygotujLewąSzufladę(fav: PlaylistFiled) {
        withView<MediaRouteButton>(R.id.castButton) {
            setRouteSelector(mediaRouterSelector.build())
            setDialogFactory(MediaRouteDialogFactory.getDefault())
        }
        withView(R.id.leftDrawerList, SideMenuSetup(this, fav))

        val fillerView = View(this)
        fillerView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                resources.getDimension(R.dimen.uchwyt_szuflady_height).toInt())
        find<ViewGroup>(R.id.layoutSzuflady)?.addView(fillerView)
    }

    override fun onStart() {
        super.onStart()

        // BIND_AUTO_CREATE creates the service if it is not running. The connection arrives later
        // through onServiceConnected, so serwis is usually still null in the first onResume.
        bindService(Intent(this, XenoAmpService::class.java), this, Context.BIND_AUTO_CREATE)
        // onNewIntent never calls setIntent, so this always reads the intent the activity was
        // created with. Each return to the foreground processes it again, for example reopening a
        // search.
        val intent = intent
        intentProcesor(intent)
    }

    override fun onNewIntent(intent: Intent) {
        Logger.d("Nowy intent")
        intentProcesor(intent)
    }

    /**
     * Only the IME search action of drawerSearchText is handled. Non-empty text closes the
     * navigation drawer (if the list view exists), is stored in XenoAmp.lastSearchString, and
     * opens result page 0. Empty text is still consumed by returning true. Any other view or
     * action returns false, so default handling runs.
     */
    override fun onEditorAction(textView: TextView, actionid: Int, event: KeyEvent?): Boolean {
        if (textView.id == R.id.drawerSearchText && actionid == EditorInfo.IME_ACTION_SEARCH) {
            val s = textView.text.toString()
            if (!XenoUtility.isEmpty(s)) {

                withView<RecyclerView>(R.id.leftDrawerList) {
                    zamknijNawigację()
                }
                XenoAmp.lastSearchString = s
                openSearchPage(s, 0)
            }
            return true
        }
        return false
    }

    private fun intentProcesor(intent: Intent) {
        Logger.d("Main act intent processor: " + (intent.action ?: "bark akcji"))
        if (intent.action == Intent.ACTION_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY)
            openSearchPage(query, 0)
        } else if (intent.action == "pl.dranonia.xenoamp.brach") {
            val fragment = intent.getStringExtra("fragment")
            // Only class names inside WPSFragment's package are accepted. For example,
            // "pl.dranonia.xenoamp.fragment.SearchFragment" passes, while a name in any other
            // package is logged and dropped.
            if (fragment != null && fragment.startsWith(WPSFragment::class.java.`package`.name + ".")) {
                newChangeToFragment(fragment, null, true)
            } else {
                Logger.d("Odrzucony fragment: " + fragment)
            }
        } else if (intent.action == Intent.ACTION_VIEW) {

            val data = intent.data
            if (data != null) {
                Logger.d("mediaStart, mamy dane:" + data)
                if (data.scheme == "spotify") {

                    val dane = Regex("spotify://(.+)/(.+)").matchEntire(data.toString())
                    val typ = dane?.groups?.get(1)?.value?.toLowerCase() ?: ""
                    val id = dane?.groups?.get(2)?.value ?: ""
                    when (typ) {
                        "artist" -> {
                            val pli = Entry(FSSpotify.FSDIR_SPOTIFY_ARTENTRY + "?" + id)
                            val paczka = Bundle()
                            paczka.putString("dir", pli.path)
                            newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", paczka, true)
                        }
                        "album" -> {
                            // Album contents are resolved off the main thread on Kovenant's worker
                            // through NewMainActivityIntentPlaylist.
                            task(body = NewMainActivityIntentPlaylist(id))


                        }
                        "track" -> {
                            // A single track is wrapped in an anonymous one-entry playlist and
                            // posted for immediate playback from index 0.
                            val trackPL = PlaylistAnonymous()
                            trackPL.add(Entry(FSSpotify.FSDIR_SPOTIFY_TENTRY + "?" + id))
                            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(trackPL, true, 0))

                        }
                    }
                } else if (data.scheme == "soundcloud") {

                    val dane = Regex("soundcloud://(.+):(.+)").matchEntire(data.toString())
                    val typ = dane?.groups?.get(1)?.value?.toLowerCase() ?: ""
                    val id = dane?.groups?.get(2)?.value?.toLowerCase() ?: ""
                    if (typ == "users") {
                        val pli = Entry(FSsoundCloud.FSDIR_SOUNDCLOUD_UENTRY + "?" + id)
                        val paczka = Bundle()
                        paczka.putString("dir", pli.path)
                        newChangeToFragment("pl.dranonia.xenoamp.fragment.BrowserFragment", paczka, true)

                    } else if (typ == "sounds") {
                        val trackPL = PlaylistAnonymous()
                        trackPL.add(Entry(FSsoundCloud.FSDIR_SOUNDCLOUD_TENTRY + "?" + id))
                        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(trackPL, true, 0))

                    }
                } else {
                    // Any other scheme, such as file or content URIs, goes to launchMedia and
                    // starts playing at once.
                    launchMedia(data, true)
                }
            }
        }
    }

    private fun launchMedia(pm: Uri, playNow: Boolean) {


        // Resolving and queueing the URI runs on Kovenant's background worker, so the main thread
        // does not wait for media lookup.
        task(body = NewMainActivityLaunchMedia(pm, playNow))
    }

    /**
     * Runs on every resume of the fragments, so each dialog below appears again unless its own
     * check blocks it. The volume warning checks its condition and tag, the "samsungbe" message
     * checks its tag, and the wizard checks a preference flag.
     */
    override fun onResumeFragments() {
        super.onResumeFragments()

        Logger.d("XenoWPSActivity ---- onResumeFragments ----")
        // The sliding panel is collapsed each time the screen returns.
        zamknijSzufladę()
        val rateMyApp = RateMyApp(this@NewMainActivity, 14, 30)
        rateMyApp.appLaunched()

        DialogFragmentSprzedawca().show(this)
        val newWhat = WhatsNewDialog(this@NewMainActivity)
        newWhat.show()
        // Created by reflection and cast to ConditionalDialogFragment so that its condition and
        // TAG can be read before it is shown.
        val df = DialogFragmentVolumeWarn::class.java.newInstance() as ConditionalDialogFragment
        if (df.condition && supportFragmentManager.findFragmentByTag(df.TAG) == null) {
            df.show(supportFragmentManager, df.TAG)
        }
        if (samsungFail) {
            if (supportFragmentManager.findFragmentByTag("samsungbe") == null) {
                val dialog = DialogFragmentSimpleMessage.newInstace()
                val args = Bundle()
                args.putString("message", XenoAmp.context.getString(R.string.samsungFail))
                dialog.arguments = args
                dialog.show(supportFragmentManager, "samsungbe")
            }

        }
        val commonPreferences = XenoAmp.commonPreferences

        // The flag is committed before the wizard starts, so the wizard opens once even if this
        // activity is recreated in between.
        if (!commonPreferences.getBoolean("WizardDialogPopupShown", false)) {
            commonPreferences.edit().let {
                it.putBoolean("WizardDialogPopupShown", true)
                it.commit()
            }

            startActivity(Intent(XenoAmp.context, WizardActivity::class.java))
        }
        // With else-if, only one calibration dialog opens per pass. If both flags are set, the
        // room dialog shows now and the hp flag stays set for the next onResumeFragments.
        if (pokażDialogRoomEq) {
            pokażDialogRoomEq = false
            tablicaWynikówEQ?.let {
                DialogFragmentRoomEQName.newInstace(it, calibrationReqCode, R.string.calibDefaultRoom).show(supportFragmentManager, DialogFragmentRoomEQName.TAG)
            }
        } else if (pokażDialogHpEq) {
            pokażDialogHpEq = false
            tablicaWynikówEQ?.let {
                // Uses the tag "DialogEQHp" instead of DialogFragmentRoomEQName.TAG, so the
                // fragment manager tracks the two dialogs separately.
                DialogFragmentRoomEQName.newInstace(it, calibrationReqCode, R.string.calibDefaultHp).show(supportFragmentManager, "DialogEQHp")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration matches the unregister in onPause, so bus events reach this activity only
        // while it is resumed.
        EventBus.getDefault().register(this)

        // Asks for a foreground start while no connection has been delivered yet, so the service
        // keeps running apart from this activity's binding.
        if (serwis == null) ContextCompat.startForegroundService(this, Intent(this@NewMainActivity, XenoAmpService::class.java))

        val instalIntFilt = IntentFilter(Intent.ACTION_PACKAGE_ADDED)
        instalIntFilt.addAction(Intent.ACTION_PACKAGE_CHANGED)
        instalIntFilt.addAction(Intent.ACTION_INSTALL_PACKAGE)
        instalIntFilt.addAction(Intent.ACTION_PACKAGE_REMOVED)
        instalIntFilt.addAction(Intent.ACTION_PACKAGE_REPLACED)
        instalIntFilt.addDataScheme("package")   // these broadcasts carry package:<name>
        registerReceiver(instalReceiver, instalIntFilt)

        Logger.d("XenoWPSActivity ---- onResume ----")

        // Re-renders from the service in case state changed while the activity was paused and off
        // the bus.
        serwis?.playbackState?.let { zmieńStan(it) }
        zmieńTrack(serwis?.metadata)

        // SZUFLAOTW is posted only when the panel is expanded and the tutorial is on. In every
        // other case SZUFLAZAMK is posted, even with the tutorial off.
        if (szufladaOtwarta() && XenoAmp.tutorialOn()) {
            EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.SZUFLAOTW))
        } else {
            EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.SZUFLAZAMK))
        }

        withView<ViewGroup>(R.id.pager) {

        }
    }

    override fun onPause() {
        super.onPause()
        EventBus.getDefault().unregister(this)
        // unregisterReceiver throws IllegalArgumentException, a RuntimeException, for a receiver
        // that is not registered. That case is swallowed here.
        try {
            unregisterReceiver(instalReceiver)
        } catch(e: RuntimeException) {
        }
    }

    override fun onStop() {
        super.onStop()
        // Throws IllegalArgumentException when no binding exists. This happens after the
        // service-kill handler has already unbound.
        try {
            unbindService(this)
        } catch(e: IllegalArgumentException) {
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the listeners on the search field and the root view, then releases drawables and
        // cached cover images.
        withView(R.id.drawerSearchText, ClearEditorListener)
        withView<ViewGroup>(R.id.RootView) {
            setOnKeyListener(null)
        }
        XenoUtility.unbindDrawables(findViewById(R.id.RootView))
        Pokazywacz.kopnijObrazki()
    }

    /**
     * Back is resolved in this order: sliding panel, navigation drawer, fragmentCallback, back
     * stack. With more than one back-stack entry, return@with falls through to the final
     * super.onKeyUp, which pops one entry. With one or none, the service may be disposed, the
     * whole stack is popped, and super.onKeyUp then finishes the activity.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (szufladaOtwarta()) {
                zamknijSzufladę()
                return true
            } else {
                find<DrawerLayout>(R.id.drawer_layout)?.let {
                    if (it.isDrawerOpen(Gravity.LEFT)) {
                        zamknijNawigację()
                        return true
                    }
                }

                if (fragmentCallback?.onKeyUp(keyCode, event) ?: false) {
                    return true
                }

                with(supportFragmentManager) {
                    if (backStackEntryCount > 1) {
                        return@with
                    }
                    serwis?.conditionalDisposeService()

                    try {
                        supportFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    } catch(e: IllegalStateException) {
                    }

                    return super.onKeyUp(keyCode, event)
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            onSearchRequested()
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Volume keys always return true, even while unbound, so the system volume never changes from
     * them here.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val fragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

        return when (keyCode) {
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                try {
                    // If the service rejects the change with IllegalArgumentException, the same
                    // step (-1) is posted as a BuggyVolumeEvent for other handlers.
                    serwis?.actionSetVolumeByTick(-1)
                } catch(e: IllegalArgumentException) {
                    EventBus.getDefault().post(BuggyVolumeEvent(-1))
                }
                // Redraws the kolo view only when WPSFragment is on screen and its view exists, so
                // the new volume shows at once.
                if (fragment is WPSFragment && fragment.view != null) {

                    fragment.view?.withView<View>(R.id.kolo) {
                        invalidate()
                    }
                }

                true
            }
            KeyEvent.KEYCODE_VOLUME_UP -> {
                try {
                    // The +1 counterpart of the volume-down path: same fallback event, same
                    // redraw.
                    serwis?.actionSetVolumeByTick(+1)
                } catch(e: IllegalArgumentException) {
                    EventBus.getDefault().post(BuggyVolumeEvent(+1))
                }
                if (fragment is WPSFragment && fragment.view != null) {
                    fragment.view?.withView<View>(R.id.kolo) {
                        invalidate()
                    }
                }
                true
            }
            else -> super.onKeyDown(keyCode, event)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>,
                                            grantResults: IntArray) {
        when (requestCode) {
            1 -> {
                // A cancelled request delivers an empty grantResults. firstOrNull then returns
                // null, which is not PERMISSION_GRANTED, so nothing is scanned.
                if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
                // An empty library first gets a full by-tag scan of FastSynchronizer.PATH. The
                // at-will scan below runs on every grant.
                if (ZrodelkoDanych.isEmpty()) XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, FastSynchronizer.PATH, true)
                XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_ATWILL, "", false)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The reply to jażmijeSmukwijne. sprawdzony is set either way, and kupiony changes
            // only on RESULT_OK with data. Otherwise its previous value stays.
            113 -> {
                Logger.d("[BR] Przyszły dane pojebane:" + data + " " + (resultCode == RESULT_OK))
                XenoAmp.sprawdzony = true
                if (resultCode == RESULT_OK && data != null) {
                    XenoAmp.kupiony = data.getBooleanExtra("zgoda", false)
                    Logger.d("[BR] Brąchacz okej")
                } else {
                    Logger.d("[BR] Brąchacz nie okej")
                }
            }
            // The reply to nadstawUcho. The recognizer's candidate list goes to speechProcessor.
            107 -> {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    speechProcessor(text)
                }
            }
            // Hp calibration. The array is stored and shown in the next onResumeFragments, which
            // passes requestCode 100 on to the naming dialog.
            100 -> {

                Logger.d("Przyszły dane kalibracji")
                if (resultCode == Activity.RESULT_OK) {
                    tablicaWynikówEQ = data!!.getIntArrayExtra("equalizers")
                    pokażDialogHpEq = true
                    calibrationReqCode = requestCode
                }
            }
            101 -> {

                Logger.d("Przyszły dane kalibracji")
                if (resultCode == Activity.RESULT_OK) {
                    tablicaWynikówEQ = data!!.getIntArrayExtra("equalizers")
                    pokażDialogRoomEq = true
                    calibrationReqCode = requestCode
                }
            }
            // A missing result gives an empty oauthCode. The token exchange runs on a plain
            // thread, away from the main thread.
            115 -> {
                val soundCloud = SoundCloud()
                val oauthCode = data?.getStringExtra("oauthCode") ?: ""
                soundCloud.initialToken = oauthCode
                Thread(NewMainActivityTokenRefresh(soundCloud)).start()
            }
            // The result intent, which may be null, is handed to NewMainActivitySpotifyCallback on
            // its own thread.
            114 -> {
                Thread(NewMainActivitySpotifyCallback(data)).start()
            }
            // The tag editor starts the barcode scan from this activity; its result goes to the editor.
            IntentIntegrator.REQUEST_CODE -> supportFragmentManager.findFragmentById(R.id.fragmentContainer)?.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        // Restored in onCreate as the pager's starting path.
        savedInstanceState.putString("page2", PlaylistIndex.activePath.path)
    }

    override fun onTrimMemory(i: Int) {
        // Drops cached cover images at every trim level.
        Pokazywacz.kopnijObrazki()
    }

    /**
     * Menu clicks count only while the sliding panel is expanded. menu_search is the only item
     * handled.
     */
    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        if (!szufladaOtwarta()) return false

        return when (menuItem.itemId) {

            R.id.menu_search -> {
                onSearchRequested()
                zamknijSzufladę()
                return true
            }

            else -> return false
        }
    }

    /**
     * Compares only the state code. Position or speed updates that keep, say, STATE_PLAYING are
     * dropped. staryStan changes only here, not when the service connects.
     */
    fun onEventMainThread(e: PlaybackStateCompat) {
        val state = e.state
        if (staryStan == null || state != staryStan!!.state) {
            staryStan = e
            zmieńStan(e)
        }
    }

    fun onEventMainThread(e: MediaMetadataCompat) {
        zmieńTrack(e)
    }

    /**
     * Unbinds, forgets the service and closes the activity. The later unbindService in onStop then
     * throws and is caught there.
     */
    fun onEventMainThread(e: EventZabiciaSerwisu) {
        unbindService(this)
        serwis = null
        finish()
    }

    fun onEventMainThread(e: EventZmianyAktywnejListy) {
        // SetActivePageAction moves the pager to the list named by the event.
        withView(R.id.pager, SetActivePageAction(e))
    }

    fun onEventMainThread(p: EventKomunikatuBledu) {

        withView<ViewGroup>(R.id.RootView) {
            Snackbar.make(this, p.data, Snackbar.LENGTH_LONG).show()
        }
    }

    /**
     * The drawer is rebuilt only when the changed playlist equals the favourites list.
     */
    fun onEventMainThread(e: EventZmianyWPlayliscie) {
        if (e.data == PlaylistFactory.getFavList()) {
            przygotujLewąSzufladę(e.data)
        }
    }

    fun onEventMainThread(e: EventProsbyOZgodeNaGooglePlay) {
        startActivityForResult(e.data.intent, 108)
    }

    /**
     * On any play request the panel is collapsed and the pager adapter is told to refresh its
     * pages.
     */
    fun onEventMainThread(on: EventPodaniaOGraniePlaylisty) {
        zamknijSzufladę()

        withView<ViewPager>(R.id.pager) {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Runs on EventBus's background thread and toggles membership in the active playlist. A
     * missing entry is added, a present one is removed. For a playlist, fillWithContent runs first
     * and each item is toggled separately, so a mixed playlist adds some entries and removes
     * others. Any exception stops the loop silently, yet the animation still runs on the UI
     * thread.
     */
    fun onEventBackgroundThread(e: EventTrackAction) {
        val f = e.entry
        val p = e.playlist
        val clickedView = e.data
        val activePlaylist = PlaylistIndex.activePlaylist
        try {
            if (f != null) {
                Logger.d("trackAction:" + f.path)
                if (activePlaylist.find(f) == -1) {
                    activePlaylist.add(f)
                } else {
                    activePlaylist.remove(f)
                }
            } else if (p != null) {
                p.fillWithContent()
                for (pi in p) {
                    if (activePlaylist.find(pi) == -1) {
                        activePlaylist.add(pi)
                    } else {
                        activePlaylist.remove(pi)
                    }
                }
            }
        } catch(e: Exception) {
        }

        runOnUiThread { animujDodanie(clickedView) }
    }

    /**
     * Replaces the system search dialog with the in-app search page, opened with an empty query.
     */
    override fun onSearchRequested(): Boolean {
        openSearchPage("", 0)
        return true
    }

    /**
     * Starts the activity returned by XenoUtility.dajIntencjęBrąchacza under request code 113. If
     * no activity can handle it, nothing is launched. Either way sprawdzony becomes true.
     */
    private fun jażmijeSmukwijne() {
        val intent = XenoUtility.dajIntencjęBrąchacza()
        try {
            startActivityForResult(intent, 113)

        } catch(e: ActivityNotFoundException) {
        }

        XenoAmp.sprawdzony = true
    }

    /**
     * Collapses the panel first. Asking for WPSFragment pops the whole back stack first, so it
     * becomes the root. The fragment is created from its class name and added to the back stack
     * under that name. A failure is logged to Crashlytics, and the still-empty transaction is
     * committed in finally. commitAllowingStateLoss lets this run even after state was saved, for
     * example from onStart's intent handling.
     */
    fun newChangeToFragment(tag: String, paczka: Bundle?, backStack: Boolean) {
        zamknijSzufladę()
        if (tag == "pl.dranonia.xenoamp.fragment.WPSFragment") {
            try {
                Logger.d("Popping back stack to null")
                supportFragmentManager.popBackStackImmediate(0, FragmentManager.POP_BACK_STACK_INCLUSIVE)
            } catch(e: IllegalStateException) {
            }

        }

        if (tag == "pl.dranonia.xenoamp.fragment.SheetFragment") {
            if (XenoAmp.tutorialOn()) {
                EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.MUSICCHOSEN))
            }
        } else {
            if (XenoAmp.tutorialOn()) {
                EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.NOTMUSICFRAGMENT))
            }
        }

        val transaction = supportFragmentManager.beginTransaction()

        try {
            val fragment = Fragment.instantiate(this, tag)
            if (paczka != null) fragment.arguments = paczka
            val ta = transaction.replace(R.id.fragmentContainer, fragment, tag)
            ta.addToBackStack(tag)
        } catch(e: Exception) {
            Crashlytics.logException(e)
            Crashlytics.log("Nie znaleziono:" + tag)
        } finally {
            transaction.commitAllowingStateLoss()
        }
    }

    /**
     * True only for EXPANDED. Anchored, dragging or missing panels count as closed.
     */
    fun szufladaOtwarta(): Boolean = find<SlidingUpPanelLayout>(R.id.slidingPanel)?.panelState == SlidingUpPanelLayout.PanelState.EXPANDED
    fun zamknijNawigację() {
        find<DrawerLayout>(R.id.drawer_layout)?.let {
            it.closeDrawers()
        }
    }
    /**
     * Returns false when the drawer layout is missing.
     */
    fun nawigacjaOtwarta(): Boolean = find<DrawerLayout>(R.id.drawer_layout)?.let { it.isDrawerOpen(Gravity.LEFT) } ?: false
    fun zamknijSzufladę() {
        withView(R.id.slidingPanel, NewMainActivityCollapsePanel)
    }
    fun otwórzSzufladę() {
        withView(R.id.slidingPanel, PanelExpander)
    }

    /**
     * Does nothing when animations are disabled. Otherwise it animates the kropki view and pulses
     * the tapped view to scale 0.8 and back over 500 ms. The overshoot interpolator with tension
     * 1.5 makes the return bounce past full size.
     */
    private fun animujDodanie(clickedView: View?) {

        if (!XenoAmp.animationsDisabled) {
            withView(R.id.kropki, NewMainActivityAnimateAdd)

            clickedView?.let {
                val set = AnimatorSet()
                set.playTogether(ObjectAnimator.ofFloat(it, "scaleX", 1f, 0.8f, 1f), ObjectAnimator.ofFloat(it, "scaleY", 1f, 0.8f, 1f))
                set.duration = 500

                val interpolator2 = OvershootInterpolator(1.5f)
                set.interpolator = interpolator2
                set.start()
            }
        }

    }

    /**
     * Creates the playlist under the given name, empties it, adds its location to PlaylistIndex
     * unless already present, then switches the pager to it. Any failure is only reported to
     * Crashlytics.
     */
    private fun addEmptyPlaylist(nazwa: String) {
        try {
            val newPlaylist = Playlist(nazwa)
            newPlaylist.clear()
            PlaylistIndex.addIfNew(Entry(newPlaylist.location))
            changeToPlaylist(nazwa)
        } catch(e: Exception) {
            Crashlytics.logException(e)
        }

    }

    /**
     * Asks for free-form US-English recognition with up to 10 candidates under request code 107.
     * speechProcessor matches English command words. If no recognizer activity exists, an error
     * message is posted on the bus.
     */
    fun nadstawUcho() {
        try {
            val voiceIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US")
            voiceIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, javaClass.getPackage().name)
            voiceIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Powiedz coś")
            voiceIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            voiceIntent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10)
            startActivityForResult(voiceIntent, 107)
        } catch(e: Exception) {
            EventBus.getDefault().post(EventKomunikatuBledu(R.string.errorNoVoiceRecog))
        }

    }

    /**
     * Passes the query and page number as fragment arguments and always adds the search page to
     * the back stack.
     */
    fun openSearchPage(query: String, page: Int) {
        Logger.d("Dostalem zapytanie o:" + query)
        try {
            newChangeToFragment("pl.dranonia.xenoamp.fragment.SearchFragment", bundleOf("query" to query, "page" to page), true)
        } catch(e: Exception) {
            Logger.d("Nie udało się utworzyć tracku wyszukiwania!")
            e.printStackTrace()
        }
    }

    /**
     * Null metadata leaves the cover unchanged. Embedded album art is used directly; otherwise
     * NewMainActivityCoverArt fills the drawer cover from the metadata.
     */
    private fun zmieńTrack(metadata: MediaMetadataCompat?) {
        if (metadata == null) return

        withView<ImageView>(R.id.drawerOkladka) {
            val okladka = this
            with(metadata) {
                if (getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART) != null) {
                    okladka.setImageBitmap(getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART))
                } else {
                    NewMainActivityCoverArt(metadata)(okladka)
                }
            }
        }
    }

    private fun zmieńStan(state: PlaybackStateCompat) {
        withView(R.id.playPause, NewMainActivityPlayIcon(state))
    }

    /**
     * The positive button reads the text of the cont field in the inflated layout and creates an
     * empty playlist with that name. Cancel does nothing.
     */
    fun createNewPlaylist() {

        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)

        val inflater = LayoutInflater.from(ContextThemeWrapper(this, R.style.AppCompatAlertDialogStyle))
        val layout = inflater.inflate(R.layout.text_entry_dialog, null)

        builder.setTitle(R.string.playlistNewNameDialogTitle)
        builder.setView(layout)

        builder.setPositiveButton(R.string.OK) { dialog, which ->
            with(layout.findViewById<View>(R.id.cont) as TextView) {
                addEmptyPlaylist(text.toString())
            }
        }

        builder.setNegativeButton(R.string.Cancel, NewMainActivityNoOpClickListener)

        builder.show()
    }

    private fun changeToPlaylist(name: String) {
        withView(R.id.pager, NewMainActivityChangeToPlaylist(name))
    }

    /**
     * Candidates are checked in the recognizer's order. The first one starting with a known
     * command decides, and the loop ends. Candidates with other first words are skipped. The
     * decoders get the whole list and scan it again themselves. "play queen" leads to
     * decodePlayShuffle. A bare "shuffle" randomizes XenoAmp.enginowa. "select foo" matches no
     * column, yet still ends the loop.
     */
    fun speechProcessor(propozycje: ArrayList<String>) {
        Logger.d("Nowe głosowe =============================================")
        for (wynik in propozycje) {
            val rozpierdalacz = StringTokenizer(wynik)
            if (!rozpierdalacz.hasMoreTokens()) continue

            val pierwsze = rozpierdalacz.nextToken()
            Logger.d("Polecenie:$wynik")
            if ((pierwsze == "play" || pierwsze == "shuffle") && rozpierdalacz.hasMoreTokens()) {
                decodePlayShuffle(propozycje, pierwsze == "shuffle")
                break
            } else if (pierwsze == "shuffle") {
                XenoAmp.enginowa.sort(PlaylistFiled.SortType.RND)
                break
            } else if ((pierwsze == "select" || pierwsze == "insert") && rozpierdalacz.hasMoreTokens()) {
                val drugie = rozpierdalacz.nextToken()
                when (drugie) {
                    "artist" -> decodeSelectAdd(propozycje, TagType.ARTIST, pierwsze == "insert")
                    "album" -> decodeSelectAdd(propozycje, TagType.ALBUM, pierwsze == "insert")
                    "genre" -> decodeSelectAdd(propozycje, TagType.GENRE, pierwsze == "insert")
                    "track" -> decodeSelectAdd(propozycje, TagType.TITLE, pierwsze == "insert")
                    else -> {
                    }
                }
                break
            } else if (pierwsze == "search" || pierwsze == "find") {
                if (rozpierdalacz.hasMoreTokens()) {
                    // Cuts the command word plus one character. "find red hot" becomes "red hot",
                    // so a single space after the command is assumed.
                    val query = wynik.substring(pierwsze.length + 1)
                    openSearchPage(query, 0)
                } else {
                    onSearchRequested()
                }
                break
            }
        }
    }

    /**
     * For each candidate, drops the first two words, so "insert artist pink floyd" gives "pink
     * floyd". Candidates with fewer than two spaces are skipped. An empty remainder ends the
     * search. The first closest match is posted at index -1. Insert adds it to XenoAmp.enginowa
     * and does not request playback. Select puts it in a new anonymous playlist and plays it.
     */
    private fun decodeSelectAdd(propozycje: ArrayList<String>, column: TagType, add: Boolean) {
        Logger.d("Dekoduję select/add:" + column)

        var buffer: PlaylistFiled

        buffer = if (add) {
            XenoAmp.enginowa
        } else {
            PlaylistAnonymous()
        }

        for (wynik in propozycje) {
            if (wynik.indexOf(" ") == -1) continue
            var forFind = wynik.substring(wynik.indexOf(" ") + 1)

            if (forFind.indexOf(" ") == -1) continue

            forFind = forFind.substring(forFind.indexOf(" ") + 1)

            Logger.d("Trying to findAlbums:$forFind")

            if (XenoUtility.isEmpty(forFind)) return

            val foundArtist = ZrodelkoDanych.getClosesTrack(forFind, column, NewMainActivityCoToKey)

            Logger.d("Found best $column::$foundArtist")

            foundArtist?.let {
                buffer.add(it)
                EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(buffer, !add, -1))
                return

            }
        }
    }

    /**
     * For each candidate, drops the first word. "all" or "everything" plays the whole library,
     * shuffled when asked. Otherwise artist, album and title are tried in that order before moving
     * to the next candidate. Without shuffle, artists play in album order and albums in
     * track-number order. A single found track ignores shuffle.
     */
    private fun decodePlayShuffle(propozycje: ArrayList<String>, shuffle: Boolean) {
        Logger.d("Found play/shuffle")
        for (wynik in propozycje) {
            Logger.d("Wynik:" + wynik)

            if (wynik.indexOf(" ") == -1) continue
            val forFind = wynik.substring(wynik.indexOf(" ") + 1)

            if (forFind == "all" || forFind == "everything") {
                Logger.d("Playing or shuffling all")
                val allTracks = PlaylistAnonymous()

                allTracks.addAll(ZrodelkoDanych.queryAll())
                if (shuffle) {
                    allTracks.sort(PlaylistFiled.SortType.RND)
                }
                EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(allTracks, true, 0))
                return
            }

            val foundArtist = ZrodelkoDanych.getClosesTrack(forFind, TagType.ARTIST, NewMainActivityArtistKey)

            foundArtist?.let {
                Logger.d("Found artist:" + it)
                // The artist's first line becomes the tag value of the artist query.
                val rpl = PlaylistQueried(TagType.ARTIST, it.firstLine(), TagType.NONE, "", "", if (shuffle) PlaylistFiled.SortType.RND else PlaylistFiled.SortType.ALBUM)
                EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(rpl, true, 0))
                return
            }

            val foundAlbum = ZrodelkoDanych.getClosesTrack(forFind, TagType.ALBUM, NewMainActivityAlbumKey)

            foundAlbum?.let {
                Logger.d("Found album:" + it)
                // the found search row is a queried playlist of the album: its title, not its "artist - title" label
                val rpl = PlaylistQueried(TagType.ALBUM, PlaylistQueried(it).rowTagValue, TagType.NONE, "", "", if (shuffle) PlaylistFiled.SortType.RND else PlaylistFiled.SortType.TRACKNO)
                EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(rpl, true, 0))
                return
            }

            val foundTrack = ZrodelkoDanych.getClosesTrack(forFind, TagType.TITLE, NewMainActivitySongKey)

            // a found track is played and no further proposals are checked
            foundTrack?.let {
                Logger.d("Found track:" + it)
                val trackPL = PlaylistAnonymous()
                trackPL.add(it)
                EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(trackPL, true, 0))
                return
            }
        }
    }
}
