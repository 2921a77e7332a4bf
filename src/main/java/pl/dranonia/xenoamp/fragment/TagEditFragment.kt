/*
 * Loads the tracks behind a playlist path into a tabbed pager for tag editing, and fills their
 * tags from album searches run by name or by scanned barcode against the sources in obtainery.
 * Every search ends in decydujCoZWynikami. A single hit is applied at once. Several hits open a
 * chooser dialog, ordered by a weighted album likeness score. The chosen album is then matched to
 * each file by a second weighted track score and written onto it. In multi mode the pager shows
 * one template entry, tag-change events copy edited fields into it, and onPause copies its
 * non-empty fields onto every track.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.alwaysUi
import nl.komponents.kovenant.ui.successUi
import pl.dranonia.android.find
import pl.dranonia.android.withView
import pl.dranonia.animation.CubeOutTransformer
import pl.dranonia.clients.discogs.DiscogsParser
import pl.dranonia.clients.musicbrainz.MBParser
import pl.dranonia.io.XenoFile
import pl.dranonia.threading.asyncCreator
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.AdapterDoTagow
import pl.dranonia.xenoamp.adapter.AdapterReleaseStub
import pl.dranonia.xenoamp.event.EventPodaniaOUpdateTagow
import pl.dranonia.xenoamp.event.EventZmianyTagow
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.model.AlbumMetadata
import pl.dranonia.xenoamp.model.MetadataSourceInterface
import pl.dranonia.xenoamp.model.TrackMetadata
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlayableLocal
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFiled
import java.util.Collections
import java.util.Comparator
import java.util.Vector

/**
 * Fragment for editing tag metadata
 */
class TagEditFragment : Fragment() {

    /**
     * This is a multitrack view
     */
    internal var multi: Boolean = false

    /**
     * Search results that have not been handled yet. decydujCoZWynikami sets it. A single applied
     * result, a pick in the chooser or a cancel clears it. onResume re-runs the decision from it
     * when no dialog exists.
     */
    private var propozycje: Vector<AlbumMetadata>? = null
    /**
     * Dialog choosing among found albums
     */
    internal var wybieracz: Dialog? = null

    //waga dla płyt
    private val płytaWagaArtysty = 40
    /**
     * Album weights add up to 100 (40 + 40 + 5 + 15), so an album matching exactly on artist,
     * title, year and track count scores 100.
     */
    private val płytaWagaTytułu = 40
    private val płytaWagaRoku = 5
    private val płytaWagaDługości = 15

    //waga dla utworów
    private val utwórWagaTytułu = 20
    /**
     * Track weights add up to 75 (20 + 20 + 35), the highest likeness a candidate track can reach.
     */
    private val utwórWagaWykonawcy = 20
    private val utwórWagaDługości = 35

    /**
     * "Template" used to bulk apply changes in multitrack mode
     */
    internal val templejt = PlayableLocal(XenoFile()).apply { createEmptyRealm(this) }
    /**
     * Playlist path read from the arguments or saved state and written back in
     * onSaveInstanceState; it is the entry handed to asyncCreator.
     */
    private var sciezkaListy: String = ""
    /**
     * Tracks editing
     */
    internal var utworyDoObróbki: PlaylistFiled = PlaylistAnonymous()

    /**
     * List of metadata sources used to search for albums
     */
    private val obtainery: Vector<MetadataSourceInterface> = Vector()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Saved state is preferred to the arguments, so a recreated fragment keeps the mode and
        // path it last saved.
        val bundle = savedInstanceState ?: arguments

        multi = bundle?.getBoolean("multi") ?: false
        // If the saved bundle has no path, the arguments are tried next, then an empty string.
        sciezkaListy = bundle?.getString("path") ?: arguments?.getString("path") ?: ""
        val view = inflater.inflate(R.layout.newtageditor, container, false)

        view.withView<Toolbar>(R.id.tagAB) {

            inflateMenu(R.menu.ab_tagedit)
            setNavigationIcon(R.mipmap.ic_action_back)
            setNavigationOnClickListener {
                try {
                    activity?.supportFragmentManager?.popBackStack()
                } catch (e: IllegalStateException) {
                    //pop backstack called after onSaveState
                }
            }
            XenoUtility.colorizeToolbar(this,
                    XenoUtility.getColorFromResources(activity, R.attr.textColorPrimary))

            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.menu_musicbrainz -> {
                        // Starts a name-based album search, but only for album playlists whose
                        // first file has an album tag (see albumCzyTracki).
                        albumCzyTracki()
                        true
                    }
                    R.id.menu_barcode -> {
                        // Barcode scans are offered only for album playlists; the scan result
                        // comes back through onActivityResult.
                        if (utworyDoObróbki.isAlbum) {
                            IntentIntegrator(activity).initiateScan()
                        } else {
                            view.withView<View>(R.id.RootView) {
                                Snackbar.make(this, R.string.barcodeScanAlbumOnly, Snackbar.LENGTH_LONG).show()
                            }
                        }
                        true
                    }
                    else -> false
                }
            }
        }
        // Entries are loaded sorted by track number, and fullInit is called on each one in the
        // success callback before the successUi block runs.
        asyncCreator(Entry(sciezkaListy) as XenoFile, PlaylistFiled.SortType.TRACKNO).success {
            it.forEach { it.fullInit() }
        } successUi {
            // The list is replaced rather than appended to, and filterIsInstance drops any entry
            // that is not a Playable.
            utworyDoObróbki.clear()
            utworyDoObróbki.addAll(it.filterIsInstance<Playable<*>>())

            view.withView<ViewPager>(R.id.tagPager) {
                setPageTransformer(false, CubeOutTransformer())
                activity?.let { act ->
                    val adapter = if (multi) {
                        val anonymous = PlaylistAnonymous()
                        anonymous.add(templejt)
                        AdapterDoTagow(childFragmentManager, anonymous, true)
                    } else {
                        AdapterDoTagow(childFragmentManager, utworyDoObróbki, false)
                    }
                    this.adapter = adapter
                }
            }
            view.withView<TabLayout>(R.id.sliding_tabs) {
                // The tabs are bound only after the pager has its adapter, inside the same UI
                // callback.
                setupWithViewPager(view.find<ViewPager>(R.id.tagPager)!!)
            }
        }
        // The source list is cleared before refilling, so recreating the view does not add the
        // same sources twice. Their results are concatenated in this order.
        obtainery.clear()
        obtainery.add(DiscogsParser())
        obtainery.add(MBParser)
        return view
    }

    override fun onResume() {
        super.onResume()
        // show() returns Unit, so the elvis branch runs only when there is no dialog. In that case
        // stored results that are still pending reopen the chooser.
        wybieracz?.show() ?: propozycje?.let { decydujCoZWynikami(it) }
        // Registration is paired with unregister in onPause, so tag-change events reach
        // onEventMainThread only while the fragment is resumed.
        EventBus.getDefault().register(this)
    }

    override fun onPause() {
        super.onPause()
        // hide rather than dismiss keeps the dialog alive, so onResume can show it again.
        wybieracz?.hide()
        if (multi) {
            // The template is written to the tracks on every pause, not only when leaving the
            // editor.
            applyTemplate()
        }
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        wybieracz?.dismiss()
        XenoUtility.unbindDrawables(view);
        super.onDestroyView()
    }

    override fun onSaveInstanceState(savedInstanceState: Bundle) {
        super.onSaveInstanceState(savedInstanceState)
        savedInstanceState.putBoolean("multi", multi)
        savedInstanceState.putString("path", sciezkaListy)
    }

    /**
     * Scanned barcode received, getting album data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Unit {
        // parseActivityResult returns null for request codes that are not its own; a null result
        // or null contents starts no lookup.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        result?.contents?.let { updatujAlbumPoPaskach(it) }
    }

    /**
     * Decides what to do with initial album search results from network/barcode
     */
    private fun decydujCoZWynikami(otrzymane: Vector<AlbumMetadata>) {
        // Results are kept until handled, so onResume can offer the chooser again.
        propozycje = otrzymane
        // An empty result leaves propozycje holding the empty vector. One result is applied
        // directly and cleared. Two or more go to the chooser.
        if (otrzymane.size == 0) {
        } else if (otrzymane.size == 1) {
            val o = otrzymane.elementAt(0)
            propozycje = null
            aktualizujTrakiPłytą(o)
        } else if (otrzymane.size > 1)
            dajWybraćIAktualizujAlbum(otrzymane)
    }

    /**
     * Sorts albums by likeness and lets the user pick one
     */
    private fun dajWybraćIAktualizujAlbum(płyty: Vector<AlbumMetadata>) {
        if (płyty.size > 1) {
            // The first loaded file is the reference for scoring; the cast throws if the list is
            // empty or the first entry is not a Playable.
            val coBadam = utworyDoObróbki[0] as Playable<*>;
            // Writes a likeness score into every album in the vector; the sort on the next line
            // depends on it.
            obliczWagiPłyt(płyty, coBadam)
            // Sorted in descending likeness, so the best-scoring album is listed first.
            Collections.sort(płyty, KomparatorPu142ytPoDopasowaniu());
            val view = activity?.layoutInflater?.inflate(R.layout.stub_layout, null, false)
            wybieracz = Dialog(activity)
            wybieracz?.apply {
                setTitle(R.string.mbSearchSelectRec)
                setContentView(view)
                // Cancelling clears both the dialog and the pending results, so onResume will not
                // open the chooser again.
                setOnCancelListener {
                    wybieracz?.dismiss()
                    wybieracz = null
                    propozycje = null
                }
            }
            view?.withView<ListView>(R.id.lista) {
                adapter = AdapterReleaseStub(activity!!, płyty)
                // The dialog and pending results are cleared before the picked album (by list
                // position in the sorted vector) is applied.
                setOnItemClickListener { adapterView, view, index, lon ->
                    wybieracz?.dismiss()
                    wybieracz = null
                    propozycje = null
                    aktualizujTrakiPłytą(płyty.elementAt(index));
                }
            }
            wybieracz?.show()
        }
    }

    /**
     * After album metadata is chosen, this updates metadata for the edited files
     */
    internal fun aktualizujTrakiPłytą(album: AlbumMetadata) {
        // An album without tracks changes nothing and posts no update event.
        if(album.tracks.size == 0) {
            return //no tracks
        }
        val tekTracki = album.tracks

        val cmp = KomparatorUtworuf3wPoDopasowaniu()
        for (uObr in utworyDoObróbki) {
            if (uObr is Playable<*>) {
                // Every candidate is rescored against this file and the shared vector is re-sorted
                // in place. The top entry is then used even when its likeness is 0, so two files
                // can receive the same track. Example: titles equal gives 20, artists equal gives
                // 20, 180 s against 200 s gives 180/200*35 = 31.5, truncated to 31, for a total of
                // 71.
                obliczWagiUtworów(tekTracki, uObr);
                Collections.sort(tekTracki, cmp)
                aktualizujMetadane(uObr, tekTracki.elementAt(0), album);
            }
        }
    }

    /**
     * Matches some of the albums metadata fields with actually chosen file
     * TODO: this can be improved, maybe add selectable "matching types" somehow?
     */
    private fun obliczWagiPłyt(znal: Vector<AlbumMetadata>, comparedTrack: Playable<*>): AlbumMetadata? {
        // Returns the first album with the highest positive score, or null when every album scores
        // 0.
        var najlepszaPłyta: AlbumMetadata? = null
        var punktyDopasowania: Float
        var najlepszyWynik = 0

        Logger.d("chooseBestAlbum wybieram z:" + znal.size)

        for (plyta in znal) {
            punktyDopasowania = 0f

            // Each field is scored in its own try block. A null field (the !! throws), a short or
            // non-numeric date or any other exception adds 0 for that field instead of aborting
            // the loop.
            try {
                val porownywane: String = comparedTrack.album!!.toLowerCase()
                val analizowane: String = plyta.title!!.toLowerCase()
                val odleglosc: Int = XenoUtility.getLevenshteinDistance(porownywane, analizowane)

                // Example: album titles two edits apart give 40/2 = 20 points, identical titles
                // give the full 40.
                punktyDopasowania += getCoeff(odleglosc.toFloat(), płytaWagaTytułu.toFloat())
            } catch (e: Exception) {
            }

            try {
                val porownywane: String = comparedTrack.artist!!.toLowerCase();
                val analizowane: String = plyta.artistName!!.toLowerCase();
                val odleglosc = XenoUtility.getLevenshteinDistance(porownywane, analizowane)

                punktyDopasowania += getCoeff(odleglosc.toFloat(), płytaWagaArtysty.toFloat())
            } catch(e: Exception) {
            }

            try {
                val porownywane = comparedTrack.year;
                // Only the first four characters of the date are read as the year, so "1999-05-01"
                // gives 1999.
                val analizowane = plyta.date!!.substring(0, 4).toInt();
                punktyDopasowania += getCoeff(porownywane, analizowane, płytaWagaRoku);
            } catch(e: Exception) {
            }

            try {
                // Ratio of the smaller to the larger count times the weight: 10 files against a
                // 12-track album gives 10/12*15 = 12.5, truncated to 12.
                punktyDopasowania += getCoeff(utworyDoObróbki.size, plyta.trackCount, płytaWagaDługości);
            } catch(e: Exception) {
            }

            // The float total is truncated to an Int, and this stored value is what the
            // comparators sort by.
            plyta.likeness = punktyDopasowania.toInt();

            // The strict comparison keeps the earliest album among equal top scores.
            if (najlepszyWynik < plyta.likeness) {
                najlepszyWynik = plyta.likeness
                najlepszaPłyta = plyta;
            }
        }
        return najlepszaPłyta
    }

    /**
     * Matches some track metadata fields with actually chosen file
     * @return the best one
     */
    private fun obliczWagiUtworów(znal: Vector<TrackMetadata>, comparedTrack: Playable<*>): TrackMetadata? {
        var najlepszyTrak: TrackMetadata? = null
        var punktow: Float
        var najlepszyWynik: Int = 0

        Logger.d("chooseBestTrack wybieram z:" + znal.size)

        for (utwor in znal) {
            punktow = 0f

            try {
                val porownywane: String = comparedTrack.title!!.toLowerCase()
                val analizowane: String = utwor.title!!.toLowerCase()
                val odleglosc: Int = XenoUtility.getLevenshteinDistance(porownywane, analizowane)

                punktow += getCoeff(odleglosc.toFloat(), utwórWagaTytułu.toFloat())
            } catch (e: Exception) {
            }

            try {
                val porownywane: String = comparedTrack.artist!!.toLowerCase();
                val analizowane: String = utwor.artistName!!.toLowerCase();
                val odleglosc = XenoUtility.getLevenshteinDistance(porownywane, analizowane)

                punktow += getCoeff(odleglosc.toFloat(), utwórWagaWykonawcy.toFloat())
            } catch(e: Exception) {
            }

            try {
                // Both durations are divided by 1000 with integer division before the ratio. If
                // both come out as 0, the ratio is 0/0, which is NaN, and NaN.toInt() adds 0.
                val utworLen = comparedTrack.duration / 1000;
                val trackLen = utwor.duration / 1000;
                punktow += getCoeff(utworLen, trackLen, utwórWagaDługości);
            } catch(e: Exception) {
            }

            utwor.likeness = punktow.toInt();

            if (najlepszyWynik < utwor.likeness) {
                najlepszyWynik = utwor.likeness;
                najlepszyTrak = utwor;
            }
            // Debug log comparing the file's title, artist and shortened duration with the
            // candidate's, plus the points total.
            Logger.d("rec:" + comparedTrack.title + "=" + utwor.title + " / " +
                    comparedTrack.artist + "=" + utwor.artistName +
                    " / " + (comparedTrack.duration / 1000) + "=" + (utwor.duration / 1000) + " " + punktow.toInt())
            Logger.d("szuk best:" + utwor.title + "/" + utwor.artistName + "/" + utwor.likeness)
        }

        return najlepszyTrak
    }

    /**
     * Actually used to sync final metadata with player file
     */
    private fun aktualizujMetadane(obrabiany: Playable<*>, utwór: TrackMetadata?, plyta: AlbumMetadata) {
        // A null track skips every field write, but the update event is still posted.
        if (utwór != null) {
            // Title, artist, album, album artist and year are written straight onto each file. In
            // multi mode the track number is left alone.
            obrabiany.album = plyta.title
            if (!multi) {
                obrabiany.artist = utwór.artistName
            } else {
                obrabiany.artist = utwór.artistName
            }
            if (!multi) {
                obrabiany.title = utwór.title
            } else {
                obrabiany.title = utwór.title
            }
            // Track numbers from the album are written only outside multi mode.
            if (!multi) {
                obrabiany.trackNo = utwór.trackNumber
            }
            obrabiany.album = plyta.title
            obrabiany.albumArtist = plyta.artistName;
            // The year is written only when the first four characters of the album date parse as a
            // number; otherwise the file keeps its year.
            try {
                val date = plyta.date!!.substring(0, 4).toInt();
                obrabiany.year = date
            } catch(e: Exception) {
            }
        }

        // Posted once for each updated file.
        EventBus.getDefault().post(EventPodaniaOUpdateTagow(true))
    }

    /**
     * Used to increase weight of given field
     */
    private fun getCoeff(v1: Int, v2: Int, weightPerc: Int) = (Math.min(v1, v2).toFloat() / Math.max(v1, v2) * weightPerc).toInt()

    /**
     * Distance-based score: a distance of 0 earns the full weight, and a distance d earns weight/d
     * truncated, e.g. 40/3 = 13.33, giving 13.
     */
    private fun getCoeff(dist: Float, weightPerc: Float): Int {
        return if (dist != 0f) (1 / dist * weightPerc).toInt() else weightPerc.toInt()
    }

    /**
     * Sorts albums by descending likeness
     */
    class KomparatorPu142ytPoDopasowaniu : Comparator<AlbumMetadata> {
        override fun compare(emp1: AlbumMetadata, emp2: AlbumMetadata): Int {
            // Higher likeness sorts first (descending); equal scores return 0.
            return if (emp1.likeness < emp2.likeness) 1 else if (emp1.likeness > emp2.likeness) -1 else 0
        }
    }

    class KomparatorUtworuf3wPoDopasowaniu : Comparator<TrackMetadata> {
        override fun compare(emp1: TrackMetadata, emp2: TrackMetadata): Int {
            // Same descending likeness order, used to put the best-matching track at index 0.
            return if (emp1.likeness < emp2.likeness) 1 else if (emp1.likeness > emp2.likeness) -1 else 0
        }
    }

    /**
     * Does nothing for an empty list. Otherwise it needs an album playlist whose first file has a
     * non-empty album tag; any other case only shows a snackbar.
     */
    internal fun albumCzyTracki() {
        if (utworyDoObróbki.size <= 0) {
            return
        }
        val permalbum = utworyDoObróbki[0] as Playable<*>

        if (!utworyDoObróbki.isAlbum || XenoUtility.isEmpty(permalbum.album)) {
            withView<View>(R.id.RootView) {
                Snackbar.make(this,
                        "Getting single or mixed track metadata temporarily broken. Try getting metadata for single album instead!",
                        Snackbar.LENGTH_LONG).show()
            }
        } else {
            updatujAlbumZSieci()
        }
    }

    /**
     * Starts network album search
     */
    private fun updatujAlbumZSieci() {
        // The spinner hidden here is cleared again in SmartAsyncAlbumSearch.onPostExecute, and
        // only if the fragment is still added.
        withView<ProgressBar>(R.id.progress_spinner) { visibility = View.VISIBLE }
        withView<Toolbar>(R.id.tagAB) { title = getString(R.string.mbSearchRelease) }

        // A new task instance is made for each search.
        SmartAsyncAlbumSearch().execute()
    }

    /**
     * Starts barcode-triggered album search
     */
    private fun updatujAlbumPoPaskach(barcode: String) {
        // The spinner is shown before the blank check; hiding it happens only in the alwaysUi
        // callback of the lookup.
        withView<ProgressBar>(R.id.progress_spinner) { visibility = View.VISIBLE }
        if (!barcode.isBlank()) {
            // Runs the barcode lookup against each source off the main thread, adding whatever
            // each one returns. A source that throws is skipped, so the remaining sources still
            // contribute.
            task {
                val vekeptor = Vector<AlbumMetadata>()
                for (obt in obtainery) {
                    try {
                        vekeptor.addAll(obt.findByBarcode(barcode))
                    } catch(ee: Exception) {
                    }
                }
                vekeptor
            } successUi { if (isAdded) decydujCoZWynikami(it) } alwaysUi {
                // The spinner is hidden on the main thread whether the lookup succeeded or failed.
                withView<ProgressBar>(R.id.progress_spinner) { visibility = View.GONE }
            }
        }
    }

    /**
     * Asynchronous network album search
     */
    inner class SmartAsyncAlbumSearch: AsyncTask<Void, Void, Vector<AlbumMetadata>>() {

        /**
         * Queries each source with the first file's title, album and album artist. Only
         * RuntimeException is caught and logged per source.
         */
        override fun doInBackground(vararg params: Void?): Vector<AlbumMetadata> {
            val vekeptor = Vector<AlbumMetadata>()
            val templateTrack = utworyDoObróbki[0] as Playable<*>
            for (obt in obtainery) {
                try {
                    vekeptor.addAll(obt.findAlbums(templateTrack.title, templateTrack.album, templateTrack.albumArtist))
                } catch(ee: RuntimeException) {
                    Logger.d("Problem w obtainerze:", ee)
                }
            }
            return vekeptor
        }

        override fun onPostExecute(result: Vector<AlbumMetadata>) {
            // If the fragment has been detached meanwhile, the results are dropped and no view is
            // touched.
            if (!isAdded) {
                return
            }
            withView<ProgressBar>(R.id.progress_spinner) { visibility = View.GONE }
            decydujCoZWynikami(result)
        }
    }

    /**
     * Applies template metadata for all files
     */
    private fun applyTemplate() {
        // Only template fields that are non-empty, or non-zero for year and disc number, overwrite
        // the track. Example: a template with just the album set and year 0 changes only the album
        // of each file.
        for (ent in utworyDoObróbki) {
            if (ent !is Playable<*>) {
                continue
            }

            if (!XenoUtility.isEmpty(templejt.title)) {
                ent.title = templejt.title
            }
            if (!XenoUtility.isEmpty(templejt.album)) {
                ent.album = templejt.album
            }
            if (!XenoUtility.isEmpty(templejt.albumArtist)) {
                ent.albumArtist = templejt.albumArtist
            }
            if (!XenoUtility.isEmpty(templejt.artist)) {
                ent.artist = templejt.artist
            }
            if (templejt.year != 0) {
                ent.year = templejt.year
            }
            if (templejt.genres.size > 0) {
                // The template's genres reference itself is assigned to each track.
                ent.genres = templejt.genres
            }
            if (templejt.discNum != 0) {
                ent.discNum = templejt.discNum
            }

            if (!XenoUtility.isEmpty(templejt.sAlbum)) {
                ent.sAlbum = templejt.sAlbum
            }
            if (!XenoUtility.isEmpty(templejt.sArtist)) {
                ent.sArtist = templejt.sArtist
            }
            if (!XenoUtility.isEmpty(templejt.sTitle)) {
                ent.sTitle = templejt.sTitle
            }
            if (!XenoUtility.isEmpty(templejt.sAlbumArtist)) {
                ent.sAlbumArtist = templejt.sAlbumArtist
            }

            // Each changed Playable is stored with insertIntoRealm(false) right after its fields
            // are set.
            ent.insertIntoRealm(false)
        }
    }

    /**
     * EventBus delivers this handler on the main thread. It collects single-field edits made on
     * the template page.
     */
    fun onEventMainThread(ev: EventZmianyTagow) {
        // In single mode edits go straight to the real files, so there is nothing to collect.
        if (!multi) {
            return
        }
        // The event's data is cast to a Playable in each branch, so any other payload throws. Only
        // the named field is copied into templejt.
        when (ev.dajPole()) {
            EventZmianyTagow.Pola.TYTUL -> templejt.title = (ev.data as Playable<*>).title
            EventZmianyTagow.Pola.ALBUM -> templejt.album = (ev.data as Playable<*>).album
            EventZmianyTagow.Pola.AARTIST -> templejt.albumArtist = (ev.data as Playable<*>).albumArtist
            EventZmianyTagow.Pola.ARTIST -> templejt.artist = (ev.data as Playable<*>).artist
            EventZmianyTagow.Pola.YEAR -> templejt.year = (ev.data as Playable<*>).year
            EventZmianyTagow.Pola.GENRE -> templejt.genres = (ev.data as Playable<*>).genres
            EventZmianyTagow.Pola.DISK -> templejt.discNum = (ev.data as Playable<*>).discNum
            EventZmianyTagow.Pola.STYTUL -> templejt.sTitle = (ev.data as Playable<*>).sTitle
            EventZmianyTagow.Pola.SALBUM -> templejt.sAlbum = (ev.data as Playable<*>).sAlbum
            EventZmianyTagow.Pola.SAARTIST -> templejt.sAlbumArtist = (ev.data as Playable<*>).sAlbumArtist
            EventZmianyTagow.Pola.SARTIST -> templejt.sArtist = (ev.data as Playable<*>).sArtist
            else -> {
                //NOP
            }
        }
    }
}
