/*
 * Shows the music library as a two-way grid in a XenoMatrixLayout, where one tag (such as album
 * artist or genre) is on the rows and another is on the columns, optionally limited to one source
 * path. The toolbar menu changes the row tag, the column tag or the source filter, and each change
 * rebuilds the grid adapter from rowTag, colTag and filterPath. Taps, long touches and double taps
 * on a tile open the row view, a per-tile action menu, or start playback. The three settings,
 * scroll position, row shifts and zoom are saved to preferences in onPause and restored in
 * onViewCreated. A tutorial overlay moves on through its steps when events from those gestures
 * come back over EventBus.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.Fragment
import android.support.v7.widget.PopupMenu
import android.support.v7.widget.Toolbar
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import co.metalab.asyncawait.async
import com.google.android.gms.ads.AdView
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.successUi
import pl.dranonia.android.withView
import pl.dranonia.utility.preference.getIntArray
import pl.dranonia.utility.preference.preferences
import pl.dranonia.utility.preference.preferencesEditor
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.adapter.MacierzowyAdapterWidokowKafli
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.event.EventTrackAction
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.event.EventZmianyBazy
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.PlaylistQueried
import pl.dranonia.xenoamp.sync.DownloadScheduler
import pl.dranonia.xenoamp.xenowidget.XenoMatrixLayout
import pl.dranonia.xenoamp.xenowidget.XenoTutorialOverlay

class SheetFragment : Fragment(), XenoTutorialOverlay.Event {
    /**
     * Created only in onCreateView and only when the tutorial is on; onResume and the event
     * handlers rely on that check matching.
     */
    internal var tutorial: XenoTutorialOverlay? = null
    /**
     * Field defaults are replaced in onViewCreated by the saved tag names, whose own defaults are
     * ALBARTIST for rows and ALBUM for columns.
     */
    internal var rowTag = TagType.ARTIST
    internal var colTag = TagType.ALBUM
    /**
     * Empty path means all sources; it is passed to the adapter and shown as the toolbar title.
     */
    internal var filterPath = ""
    internal var handler = Handler()
    /**
     * Maps a filter key to a source path; menu item id N reads key N - 1, so id 1 reads key 0, the
     * empty "all sources" path.
     */
    internal var filtry = SparseArray<String>()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.exp_fragment_sheet, container, false)

        view.withView<Toolbar>(R.id.sheetAB) {
            inflateMenu(R.menu.ab_music)

            setNavigationIcon(R.mipmap.ic_action_back)
            setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    try {
                        // popBackStack raises IllegalStateException when called after the activity
                        // has saved its state, so that case is ignored and the click does nothing.
                        activity?.supportFragmentManager?.popBackStack()
                    } catch (e: IllegalStateException) {
                    }
                }
            })

            XenoUtility.colorizeToolbar(this@withView, XenoUtility.getColorFromResources(activity as Context?, R.attr.textColorPrimary))

            setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem): Boolean {
                    when (item.itemId) {
                        R.id.menu_search -> activity?.onSearchRequested()
                        R.id.sortRowAlbum -> {
                            // The row and column tags are kept different: if the column already
                            // uses the tag the row is about to take, the column is moved to
                            // another tag first. For example, with column ALBUM, choosing rows by
                            // album sets the column to ARTIST and then the row to ALBUM. Each
                            // setter rebuilds the adapter, so this path rebuilds it twice.
                            if (colTag == TagType.ALBUM)
                                setColumnCriterium(TagType.ARTIST)
                            setRowCriterium(TagType.ALBUM)
                        }
                        R.id.sortRowArtist -> {
                            // The row-by-artist item sets the row to ALBARTIST but checks the
                            // column for ARTIST, so a column of ALBARTIST is not moved.
                            if (colTag == TagType.ARTIST)
                                setColumnCriterium(TagType.GENRE)
                            setRowCriterium(TagType.ALBARTIST)
                        }
                        R.id.sortRowGenre -> {
                            if (colTag == TagType.GENRE)
                                setColumnCriterium(TagType.YEAR)
                            setRowCriterium(TagType.GENRE)
                        }
                        R.id.sortRowYear -> {
                            if (colTag == TagType.YEAR)
                                setColumnCriterium(TagType.ALBUM)
                            setRowCriterium(TagType.YEAR)
                        }
                        R.id.sortColAlbum -> {
                            // Mirror of the row cases: the row is moved off the tag the column is
                            // about to take.
                            if (rowTag == TagType.ALBUM)
                                setRowCriterium(TagType.ALBARTIST)
                            setColumnCriterium(TagType.ALBUM)
                        }
                        R.id.sortColArtist -> {
                            // Matches ALBARTIST, the value the row-by-artist item stores.
                            if (rowTag == TagType.ALBARTIST)
                                setRowCriterium(TagType.GENRE)
                            setColumnCriterium(TagType.ARTIST)
                        }
                        R.id.sortColGenre -> {
                            if (rowTag == TagType.GENRE)
                                setRowCriterium(TagType.YEAR)
                            setColumnCriterium(TagType.GENRE)
                        }
                        R.id.sortColYear -> {
                            if (rowTag == TagType.YEAR)
                                setRowCriterium(TagType.ALBUM)
                            setColumnCriterium(TagType.YEAR)
                        }
                        R.id.sortColNone -> setColumnCriterium(TagType.NONE)
                        else -> {
                            // source filter entries: item id N maps to filtry[N - 1]
                            if (item.itemId > 0 && filtry.indexOfKey(item.itemId - 1) >= 0) {
                                setFilter(filtry.get(item.itemId - 1))
                            }
                        }
                    }
                    // Every item, known or not, is reported as handled.
                    return true
                }
            })
            // Fills the filter submenu; entries for each source appear later, as their async init
            // finishes.
            listingSerwisówDoMenu(this@withView.menu)
        }

        if (XenoAmp.tutorialOn()) {
            tutorial = XenoTutorialOverlay(XenoAmp.context, "sheettutorial", this, view)
        }
        return view
    }

    override fun onPause() {
        super.onPause()

        this.withView<XenoMatrixLayout>(R.id.szit) {
            // Keys match the reads in onViewCreated; position is saved under "sheetpos" and later
            // passed as the first argument of setRowShifts.
            activity?.preferencesEditor(
                    ROW_TAG_PREF to rowTag.name,
                    COL_TAG_PREF to colTag.name,
                    "sheetFilter" to filterPath,
                    "sheetpos" to position,
                    "sheetShifts" to rowShifts,
                    "sheetZoom" to zoom)
        }

        // The ad view is detached from its parent before being destroyed.
        val adView = view?.findViewById<AdView>(R.id.chujoza)
        if (adView?.parent is ViewGroup)
            (adView.parent as ViewGroup).removeView(adView)
        adView?.destroy()
        // Pairs with register in onResume, so database and tutorial events reach this fragment
        // only while it is resumed.
        EventBus.getDefault().unregister(this)

        tutorial?.usuń(activity as Activity?)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The tags and filter must be read before ustawMacierz, since the adapter is built from
        // them.
        this.withView<XenoMatrixLayout>(R.id.szit) {
            this@SheetFragment.preferences {
                filterPath = getString("sheetFilter", "")
                // valueOf throws IllegalArgumentException if the stored name is not a TagType
                // constant.
                rowTag = TagType.valueOf(getString(ROW_TAG_PREF, TagType.ALBARTIST.name))
                colTag = TagType.valueOf(getString(COL_TAG_PREF, TagType.ALBUM.name))
            }
        }

        ustawMacierz(false)
        ustawTytuł()
        // Zoom and row shifts are applied only after the new adapter is set, so they act on the
        // rebuilt grid.
        this.withView<XenoMatrixLayout>(R.id.szit) {
            this@SheetFragment.preferences {
                ustawZoom(getFloat("sheetZoom", 1F))
                setRowShifts(getInt("sheetpos", 0), getIntArray("sheetShifts", 0))
            }
        }
    }


    override fun onResume() {
        super.onResume()
        EventBus.getDefault().register(this)

        if (XenoAmp.tutorialOn()) {
            tutorial!!.naWierzch(activity as Activity?)
            // The overlay is brought to the front at once but shown only after a 1000 ms delay.
            Handler().postDelayed({ tutorial!!.show() }, 1000)
        }
        XenoUtility.obsłużImperiumZła(XenoAmp.context, view as ViewGroup?)

    }

    override fun onDestroyView() {
        this.withView<XenoMatrixLayout>(R.id.szit) {
            // The adapter and the layout are disposed while the view still exists, before its
            // drawables are unbound.
            adapter?.dispose()
            dispose()
        }

        XenoUtility.unbindDrawables(view)

        super.onDestroyView()
    }


    /**
     * A new filter also changes the title, and the grid is reset to the top because its rows
     * differ.
     */
    fun setFilter(loc: String) {
        filterPath = loc
        ustawTytuł()
        ustawMacierz(true)
    }

    /**
     * A column change keeps the scroll position (reset false), while a row change or a filter
     * change scrolls back to the top.
     */
    fun setColumnCriterium(kryterium: TagType) {
        colTag = kryterium
        ustawMacierz(false)
    }

    fun setRowCriterium(kryterium: TagType) {
        rowTag = kryterium
        ustawMacierz(true)
    }

    /**
     * Returns null before the view is created or after it is destroyed, and when the layout has no
     * adapter yet.
     */
    fun dajAdapter(): MacierzowyAdapterWidokowKafli? {
        view?.findViewById<XenoMatrixLayout>(R.id.szit)?.adapter?.let {
            return it
        }
        return null
    }

    private fun ustawMacierz(reset: Boolean) {
        this.withView<XenoMatrixLayout>(R.id.szit) {
            // A new adapter is built on every call; it needs the host activity to be an
            // XenoPokazywaczActivity.
            adapter = MacierzowyAdapterWidokowKafli(activity as XenoPokazywaczActivity, rowTag, colTag, filterPath)

            if (reset)
                // Row 0 at offset 0, the top of the grid.
                setSelectionFromTop(0, 0)
            else
                invalidate()
            setFastScrollEnabled(true)

            // The listener is set again on every rebuild, and each time its callbacks read the
            // fields as they are when the gesture happens.
            setSłuchaczSzitu(object : XenoMatrixLayout.SheetListener {
                override fun onVScroll(kierunek: Int) {
                }

                // r and c are the row and column of the touched tile; the row value is looked up
                // through the adapter and the column index is passed on as "sel".
                override fun onTap(v: View, r: Int, c: Int) {
                    if (XenoAmp.tutorialOn()) {
                        EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.MUSICTRACKSOPENED))
                    }

                    Logger.d("Singletap:" + r + "," + c)

                    val b = Bundle()
                    b.putString(COL_TAG_PREF, colTag.name)
                    b.putString(ROW_TAG_PREF, rowTag.name)
                    // The row value is empty when no adapter is present.
                    b.putString("rowVal", dajAdapter()?.getRowValue(r)?: "")
                    b.putString("loc2", filterPath)
                    b.putInt("sel", c)
                    (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.NewSheetRowFragment", b, true)
                }

                override fun onLongTouch(v: View, r: Int, c: Int) {
                    // The tile item is cast to PlaylistQueried, so an empty cell gives null and
                    // most actions below then do nothing.
                    val q = dajAdapter()?.getItem(r,c) as PlaylistQueried?
                    if (XenoAmp.tutorialOn()) {
                        EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.MUSICCONTEXTOPENED))
                    }
                    val popup = PopupMenu(activity!!, v)
                    popup.inflate(R.menu.action_music)

                    popup.setOnMenuItemClickListener { item ->
                        when (item.itemId) {
                            R.id.playlistAddPlaylist -> {
                                if (q != null)
                                    EventBus.getDefault().post(EventTrackAction(null, q))
                                true
                            }

                            R.id.coverChangeCover -> {
                                if (q != null) {
                                    // The cover query is built in a background task, and the
                                    // chooser fragment is opened on the UI thread once it is
                                    // ready.
                                    task { Bundle().apply { putParcelable("query", KwerendaGraficzna.forPlaylistQueried(q)) } }.successUi {
                                        (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.NewXenoCoverChooserFragment", it, true)
                                    }
                                }
                                true
                            }

                            R.id.kafelDelete -> {
                                q ?.let {
                                    // Asks for confirmation in a dialog instead of deleting the
                                    // tile's path directly.
                                    val dial = DialogFragmentDeleteFile.newInstace(it.location.path)
                                    dial.show(activity!!.supportFragmentManager, DialogFragmentDeleteFile.TAG)
                                }
                                true
                            }
                            R.id.kafelFav -> {
                                q ?.let {
                                    val listka = PlaylistFactory.getFavList()
                                    // addIfNew keeps the favourites list free of duplicates, and
                                    // requestSave then persists the change.
                                    listka.addIfNew(Entry(it.location))
                                    listka.requestSave()
                                }
                                true
                            }

                            // Both tag-edit items open the same fragment; the "multi" flag is true
                            // here and false for the single edit below.
                            R.id.menu_mtagedit -> {
                                if (q != null)
                                    q.location?.let {
                                        val bundle = Bundle()
                                        bundle.putBoolean("multi", true)
                                        bundle.putString("path", it.path)

                                        (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", bundle, true)
                                    }
                                true
                            }

                            R.id.menu_tagedit -> {
                                if(q != null)
                                    q.location?.let {
                                    val bundle = Bundle()
                                    bundle.putBoolean("multi", false)
                                    bundle.putString("path", it.path)

                                    (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", bundle, true)
                                }

                                true
                            }

                            R.id.menu_download -> {
                                val path = q?.location?.path?: ""

                                // When there is no item, the path given here is empty.
                                DownloadScheduler.addDownload(path)
                                true
                            }
                            else -> false
                        }
                    }

                    popup.show()
                }

                override fun onLongTouch() {}

                override fun onDoubleTap(v: View, r: Int, c: Int) {
                    // The item must also be a PlaylistFiled, because it is cast to that type to
                    // load its tracks.
                    val q = dajAdapter()?.getItem(r, c) as PlaylistQueried?

                    if (q != null)
                        async {

                            // Loading the tracks and sorting them by track number run off the UI
                            // thread; the play event is posted only after both are done.
                            await {
                                (q as PlaylistFiled).fillWithContent()
                                q.sort(PlaylistFiled.SortType.TRACKNO)
                            }

                            if (XenoAmp.tutorialOn())
                                EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.COVERDOUBLECLICKED))

                            // Playback starts from index 0 of the sorted list.
                            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(q as PlaylistFiled, true, 0))

                            (activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.WPSFragment", null, false)
                        }
                }

            })
        }
    }

    private fun ustawTytuł() {
        // The Entry is made from the filter at call time, so a later filter change makes a
        // separate call with its own Entry.
        val e = Entry(filterPath)
        async {
            // The toolbar is looked up before the wait; if the view is gone by then, no title is
            // set.
            view?.findViewById<Toolbar>(R.id.sheetAB)?.let {
                // fullInit runs in the background, and the title then becomes either the
                // all-sources string, when the filter is empty, or the entry's first line.
                it.setTitle(await {
                    e.fullInit()

                    if (XenoUtility.isEmpty(filterPath))
                        XenoAmp.s(R.string.allSources)
                    else
                        e.firstLine()
                })}
        }
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread; a database change only
     * triggers a refresh of the current adapter, with no rebuild.
     */
    fun onEventMainThread(e: EventZmianyBazy) {
        dajAdapter()?.notifyDataSetChanged()
    }


    fun listingSerwisówDoMenu(menu: Menu) {
        // Nothing happens if the menu has no filter item or that item has no submenu.
        val plikiMenu = menu.findItem(R.id.filter)?.subMenu

        plikiMenu?.let {submenu->
        submenu.clear()
        filtry.clear()
        // Fixed first entry: menu id 1, filter key 0, the empty path meaning all sources.
        submenu.add(0, 1, 0, R.string.filterBoth)
        filtry.append(0, "")

        // Service roots and nodes are merged through addIfNew, so an entry in both lists appears
        // once.
        val combined = PlaylistAnonymous()

        for (e in AdapterKredenszjali.serviceRootPath)
            combined.addIfNew(e)

        for (f in PlaylistFactory.getNodesList())
            combined.addIfNew(Entry(f))

        for ((idx,e) in combined.withIndex()) {
            synchronized(idx) {
                // Each entry is added only after its fullInit finishes; until then neither its
                // menu item nor its filter key exists.
                async {
                    await{ e.fullInit() }

                    // Entry idx gets menu id idx + 2 and filter key idx + 1; for example idx 2
                    // gives id 4, which the click handler turns back into key 3.
                    submenu.add(0, idx + 2, 0, e.firstLine())
                    filtry.append(idx + 1, e.path)
                }
            }
        } }

    }

    /**
     * Moves the tutorial on only if it is on the step that matches the gesture, then shows the
     * next step.
     */
    fun onEventMainThread(e: EventTriggeraTutoriala) {
        val data = e.data

        if (!XenoAmp.tutorialOn()) {
            Logger.d("Błąd: tutorial off, ale event przyszedł!")
            return
        } else {
            Logger.d("Tutorial event:" + data)
        }

        // The overlay can be null if the tutorial was off when the view was created.
        if (tutorial == null) return

        when (data) {
            EventTriggeraTutoriala.Typy.MUSICTRACKSOPENED -> {
                if (tutorial!!.advanceJeśliJestNaKroku(Strony.TRACKVIEW))
                    tutorial!!.show()
            }
            EventTriggeraTutoriala.Typy.MUSICCONTEXTOPENED -> {
                if (tutorial!!.advanceJeśliJestNaKroku(Strony.TILEMENU))
                    tutorial!!.show()
            }
            EventTriggeraTutoriala.Typy.COVERDOUBLECLICKED -> {
                if (tutorial!!.advanceJeśliJestNaKroku(Strony.DWUKLIKNIJOKLADKE))
                    tutorial!!.show()
            }
            else -> {}
        }
    }

    /**
     * Ordinals serve as tutorial step numbers: 0 double-tap a cover, 1 tap to open tracks, 2
     * long-press for the tile menu, 3 end.
     */
    enum class Strony {
        DWUKLIKNIJOKLADKE,
        TRACKVIEW,
        TILEMENU,
        END
    }

    /**
     * Puts the hand pointer and the animation for each step over one anchor tile in the grid.
     */
    override fun onTutorialStepChange(stepnumber: Int) {
        view ?: return

        val arent = view!!.findViewById<View>(R.id.szit) as XenoMatrixLayout
        // Stays null if the grid has no children.
        var kidto: View? = null

        // first tile below the header that is not scrolled off to the left, or the last child
        for (i in 0..arent.childCount - 1) {
            kidto = arent.getChildAt(i)

            // Picks the first RelativeLayout child with a top of at least 50 and a left of at
            // least 0; if none fits, the loop stops on the last child.
            if ((kidto is RelativeLayout && kidto.getTop() >= 50 && kidto.getLeft() >= 0) || i == arent.childCount - 1) {
                break
            }
        }

        if (stepnumber == Strony.DWUKLIKNIJOKLADKE.ordinal) {
            // Each step stops early when sprawdź rejects the anchor, which leaves the overlay as
            // it is.
            if (!tutorial!!.sprawdź(kidto)) return


            tutorial!!.setText(R.string.tutSheetCont1)
            tutorial!!.ustawRąsięNaŚrodku(kidto)

            tutorial!!.animujDwuklik()

        } else if (stepnumber == Strony.TRACKVIEW.ordinal) {
            if (!tutorial!!.sprawdź(kidto)) return


            tutorial!!.setText(R.string.tutSheetCont5)
            tutorial!!.ustawRąsięNaŚrodku(kidto)

            tutorial!!.animujKlik()
        } else if (stepnumber == Strony.TILEMENU.ordinal) {
            if (!tutorial!!.sprawdź(kidto)) return


            tutorial!!.setText(R.string.tutSheetCont4)
            tutorial!!.ustawRąsięNaŚrodku(kidto)

            tutorial!!.animujDługiKlik()
        } else if (stepnumber >= Strony.END.ordinal) {
            tutorial!!.usuń(activity as Activity?)
        } else {
            // Reached only for step numbers below 0, which just stop the animation.
            tutorial!!.stopAnim()
        }
    }

    companion object {
        /**
         * Used both as preference keys and as bundle keys for the row fragment, so the read side
         * and the write side must keep the same strings.
         */
        var ROW_TAG_PREF = "row_tag2"
            private set
        var COL_TAG_PREF = "col_tag2"
    }
}
