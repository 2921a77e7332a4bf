/*
 * Holds a playlist as an observable list of entries tied to a file location. The list is filled
 * from an M3U8 stream, from a paged directory listing, or by direct adds, and it writes itself
 * back in the same M3U8 form. A state enum tracks whether the contents are complete, aborted or
 * still loading a page, and every add or clear marks it GOTOWA. While a continuation token is
 * held, reading one past the end returns a loading entry and fetches the next page through
 * pageGetter. Every adapter notification posts a change event and requests a save, and save()
 * writes only while isSaveNeeded is set.
 */
package pl.dranonia.xenoamp.structures

import co.metalab.asyncawait.async
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.lang.ref.SoftReference
import java.util.Collections
import nl.komponents.kovenant.task
import pl.dranonia.data.NotifyingVector
import pl.dranonia.io.FSDirResult
import pl.dranonia.io.XenoFile
import pl.dranonia.io.XenoFileOutputStream
import pl.dranonia.utility.Deserialize
import pl.dranonia.xenoamp.event.EventPodaniaOZapisPlaylisty
import pl.dranonia.xenoamp.event.EventZmianyWPlayliscie
import pl.dranonia.xenoamp.model.TrackJson

open class PlaylistFiled(location: XenoFile) : NotifyingVector<XenoEntry>() {

    /**
     * Set by requestSave and clear, and reset only after save() writes without throwing; volatile
     * so a change made on one thread is seen by others.
     */
    @Volatile
    var isSaveNeeded: Boolean = false
        private set
    protected var stan: Stan = Stan.NIEGOTOWA
    /**
     * Set to the first entry parsed by fromM3U8Stream; nothing else here assigns it.
     */
    var futureTrack: XenoEntry? = null

    /**
     * Counts one extra row for the loading entry while a continuation token is held: 20 entries
     * with a non-blank token give 21.
     */
    val extendedSize: Int
        get() {
            synchronized(this) {
                return if (!contToken.isBlank()) super.size + 1 else super.size
            }
        }

    /**
     * Fetches the next page for a token; replaced together with contToken after each page, and set
     * to null when a page fetch fails.
     */
    protected var pageGetter: ((String) -> FSDirResult)? = null

    /**
     * Blank means no further page; fillWithContent and each loaded page set it.
     */
    protected var contToken: String = ""


    var location = location
        set(value) {
            field = value
        }

    /**
     * Cleared by fillWithContent when the listing reports it is already sorted.
     */
    var sortable = true

    override fun contains(entry: XenoEntry): Boolean {
        return super.contains(entry)
    }

    override fun indexOf(entry: XenoEntry): Int {
        return super.indexOf(entry)
    }

    override fun lastIndexOf(entry: XenoEntry): Int {
        return super.lastIndexOf(entry)
    }

    /**
     * Gives this Int overload its own JVM name so it does not clash with an inherited remove
     * taking an int; it only delegates to removeAt.
     */
    @JvmName("removeIndex")
    fun remove(i: Int): XenoEntry {
        return removeAt(i)
    }

    override fun remove(entry: XenoEntry): Boolean {
        return super.remove(entry)
    }

    override fun removeAt(i: Int): XenoEntry {
        return super.removeAt(i)
    }

    /**
     * Non-playable entries are ignored: this is true only when at least one Playable exists and
     * every Playable has the same album as the first, so two tracks from one album plus a folder
     * count as an album.
     */
    open val isAlbum: Boolean get() {
        if (this.isEmpty())
            return false

        val playables = arrayListOf<Playable<*>>()
        this.filterIsInstanceTo(playables, Playable::class.java)

        if (playables.isEmpty())
            return false

        val album = playables.first().album
        return playables.all { it.album == album }
    }

    val isBroken: Boolean get() = stan == Stan.PRZERWANA
    /**
     * UZUPELNIANA, a page load in progress, counts as ready here, though isCreated stays false
     * until that load ends.
     */
    val isNotReady: Boolean get() = stan == Stan.PRZERWANA || stan == Stan.NIEGOTOWA
    val isCreated: Boolean get() = stan == Stan.GOTOWA

    @Throws(IOException::class)
    fun fromM3U8Stream(`is`: InputStream, location: XenoFile) {
        InputStreamReader(`is`).use { stream ->
            BufferedReader(stream).run {
                var bareEntry: String? = readLine()
                var track = ""

                while (bareEntry != null) {
                    bareEntry = bareEntry!!

                    if (bareEntry!!.isBlank())
                        bareEntry = readLine()
                    else if (bareEntry!!.indexOf("#EXTM3U") > -1) { //header
                        bareEntry = readLine()
                    } else if (bareEntry!!.indexOf("#EXTINF:") > -1) {
                        bareEntry = readLine() //info
                    } else if (bareEntry!!.indexOf("#EXTTRACK:") > -1) { //extraInfo
                        bareEntry = bareEntry!!.trim()
                        // Drops the ten characters of the "#EXTTRACK:" prefix, leaving the JSON
                        // that write() produced.
                        bareEntry = bareEntry!!.substring(10) //remove mark
                        track = bareEntry!!
                        bareEntry = readLine()
                    } else {
                        val playlistEntry = when {
                            // Each path is resolved against the directory of the given location;
                            // when location reports isNull the raw text is kept.
                            !location.isNull() -> Entry(location.parentFile!!.absolutize(XenoFile(bareEntry!!)))
                            else -> Entry(bareEntry!!)
                        }

                        if (!track.isBlank())
                            try {
                                playlistEntry.action = Deserialize.json(track, TrackJson::class.java).getAction()
                            } catch (e: Throwable) {
                                //ok nie zawsze będą
                            }
                        // Cleared so the JSON applies only to the entry right after it; a path
                        // line with no EXTTRACK line before it keeps its default action.
                        track = ""

                        this@PlaylistFiled.addRaw(playlistEntry)
                        // Only the first entry added becomes futureTrack; size here is the
                        // playlist's own size.
                        if (size == 1) {
                            futureTrack = playlistEntry
                        }

                        bareEntry = readLine()
                    }
                }
            }
        }
    }


    /**
     * Matches by equals against the file and returns the first index, or -1 when no entry matches.
     */
    fun find(p: XenoFile): Int {
        for ((i, f) in this.withIndex()) {
            if (f.equals(p))
                return i
        }
        return -1
    }

    fun find(p: String?) : Int {
        for ((i, f) in this.withIndex()) {
            if (f.path == p)
                return i
        }
        return -1
    }

    /**
     * Under the lock, any index below size reads normally. Index equal to size returns the shared
     * loading entry, and if a token is held it also starts one background page fetch. Example:
     * with 20 rows and a token, get(20) sets UZUPELNIANA and launches the task; a second get(20)
     * during the load only returns the loading entry.
     */
    override fun get(index: Int): XenoEntry {
        synchronized(this) {
            return when {
                (contToken.isBlank() || index != size) ->
                    if (index == size) {
                        EntryFactory.stretchLoading
                    } else {
                        super.get(index)
                    }
                else -> {
                    if (stan != Stan.UZUPELNIANA) {
                        stan = Stan.UZUPELNIANA

                        task {
                            // A failing fetch yields null, which clears the token and getter
                            // below, so paging stops and the loading row is removed with no rows
                            // inserted.
                            val result = try {
                                pageGetter?.invoke(contToken)
                            } catch (e: Exception) {
                                Logger.e(e, "Problem generating next page")
                                null
                            }
                            // The rows, getter and token change together on the main thread; the
                            // adapter is told the new rows come in where the "loading" row was,
                            // which goes when no page follows.
                            val stary = size
                            uiIfRequiredAndNotify({
                                result?.let { fill(it.list) }
                                pageGetter = result?.getMoreFunction
                                contToken = result?.contToken ?: ""
                                stan = Stan.GOTOWA
                            }, {
                                if (contToken.isBlank()) notifyAdapters("notifyItemRemoved", stary)
                                if (result != null) notifyAdapters("notifyItemRangeInserted", stary, result.list.size)
                            })
                        }
                    }
                    EntryFactory.stretchLoading
                }
            }
        }
    }

    open fun equals(p: String): Boolean {
        return location.equals(p)
    }

    open fun equals(p: XenoFile): Boolean {
        return location.equals(p)
    }

    /**
     * Two playlists are equal here when their locations are equal; a null argument gives false.
     */
    open fun equals(p: PlaylistFiled?): Boolean {
        if (p?.location != null)
            return p.location == this.location
        else
            return false
    }


    /**
     * Writes into memory under the playlist lock and decodes the bytes as UTF-8, so the result
     * starts with the byte order mark; an IOException is logged and an empty string returned.
     */
    fun asM3U8String(): String {
        var w = ""
        ByteArrayOutputStream().use { os ->
            try {
                synchronized(this) {
                    write(os)
                    w = String(os.toByteArray(), Charsets.UTF_8)
                }
            } catch (e: IOException) {
                Logger.e(e, "Problem while dumping playlist to String:${location.path}")
            }
        }

        return w
    }

    open fun requestSave() {
        if (saveable()) {
            isSaveNeeded = true
            EventBus.getDefault().post(EventPodaniaOZapisPlaylisty(this))
        }
    }

    /**
     * Only non-empty m3u-type files under the root or an smb path qualify, so requestSave on an
     * empty list does nothing; clear sets the flag itself instead.
     */
    protected fun saveable(): Boolean =
        location.isPlaylistFile() &&
            (location.isIn("/") || location.isIn("smb:/")) &&
            location.extension.startsWith("m3u") &&
            this.size > 0

    /**
     * Writes only when flagged, and the flag is cleared only after the stream closes without
     * throwing, so a failed save stays pending for the next call. Exceptions and Errors are both
     * logged, not rethrown.
     */
    fun save() {
        if (isSaveNeeded) {
            Logger.d("Saving list:${location.path}")
            try {
                XenoFileOutputStream(location).use { os ->
                    write(os)
                }
                isSaveNeeded = false
            } catch (e: Exception) {
                Logger.d("Playlist ${location.parentFile} could not be saved:", e)
            } catch (e: Error) {
                Logger.d("Playlist ${location.parentFile} could not be saved:", e)
            }
        }
    }

    /**
     * Writes the byte order mark and header, then for each entry an EXTINF line, an EXTTRACK line
     * with the entry's JSON, and its path, which is the form fromM3U8Stream reads back. Playables
     * give their duration and "artist - title"; other entries get -1 and their name.
     */
    fun write(output: OutputStream) {
        // utf-8 bom "\xEF\xBB\xBF"
        output.write(byteArrayOf(0xef.toByte(), 0xbb.toByte(), 0xbf.toByte()))
        "#EXTM3U\n".toByteArray(Charsets.UTF_8).run { output.write(this) }

        synchronized(output) {
            this@PlaylistFiled.forEach {
                try {
                    if (it is Playable<*>) {
                        "#EXTINF:${it.duration},${it.artist} - ${it.title}\n".toByteArray(Charsets.UTF_8).run { output.write(this) }
                    } else {
                        "#EXTINF:-1,${it.name},\n".toByteArray(Charsets.UTF_8).run { output.write(this) }
                    }
                    "#EXTTRACK:${TrackJson(it).toJson()}\n".toByteArray(Charsets.UTF_8).run { output.write(this) }

                    // Entries under the playlist's location are written relative to it, and all
                    // others with their full path.
                    if (it.isIn(location))
                        it.relativize(location.path).toByteArray(Charsets.UTF_8).run { output.write(this) }
                     else
                        it.path.toByteArray(Charsets.UTF_8).run { output.write(this) }
                    output.write('\n'.toInt())
                } catch (e: Exception) {
                    Logger.e(e, "Problem dumping playlist to ostream:${location.path}")
                }
            }
        }
    }

    /**
     * The old file is dropped from the factory after deletion, and the new location is an internal
     * container entry named n. Caching under its path lets later lookups find this same instance,
     * and the save request is then checked against the new location.
     */
    fun rename(n: String) {
        val oldLocation = location
        // The old file is deleted in the background; the list is cached under its new location,
        // which is written through the usual save request.
        task {
            oldLocation.delete()
            PlaylistFactory.flush(oldLocation)
        }
        location = InternalContainerEntry(n)
        PlaylistFactory.playlistCache[location.path] = SoftReference(this)
        requestSave()
    }

    /**
     * After any of these four methods, at most one entry has an action other than NONE.
     */
    fun loopTrack(który: Int) {
        forEach { it.action = XenoEntry.TrackActions.NONE }
        this[który].action = XenoEntry.TrackActions.LOOPTRACK
        notifyAdapters()
    }

    fun dontLoop() {
        this.forEach { it.action = XenoEntry.TrackActions.NONE }
        notifyAdapters()
    }

    fun loopList() {
        this.forEach { it.action = XenoEntry.TrackActions.NONE }
        // The marker goes on the last entry; on an empty list only the reset and the notification
        // happen.
        if (this.size > 0) this[this.size - 1].action = XenoEntry.TrackActions.LOOPLIST
        notifyAdapters()
    }

    fun setContinue() {
        this.forEach { it.action = XenoEntry.TrackActions.NONE }
        if (this.size > 0) this[this.size - 1].action = XenoEntry.TrackActions.CONT
        notifyAdapters()
    }


    /**
     * A pos of -1 means absent, so contains is true when the entry is new, and only then is it
     * appended. The cast requires the entry to be a XenoFile, and duplicates are judged by equals
     * through find.
     */
    fun addIfNew(o: XenoEntry?): Boolean {
        if (o == null) return false

        val pos = find(o as XenoFile)
        val contains = pos == -1

        if (contains) {
            super.add(o)
            stan = Stan.GOTOWA
            return true
        }

        return false
    }

    /**
     * Each add path marks the list GOTOWA, which also ends an aborted or unready state, and the
     * Boolean results are always true.
     */
    override fun add(element: XenoEntry): Boolean {
        super.add(element)
        stan = Stan.GOTOWA
        return true
    }

    override fun add(index: Int, element: XenoEntry) {
        super.add(index, element)
        stan = Stan.GOTOWA
    }

    override fun addAll(elements: Collection<XenoEntry>): Boolean {
        super.addAll(elements)
        stan = Stan.GOTOWA
        return true
    }

    /**
     * Also marks a save as needed directly, since requestSave refuses an empty list.
     */
    override fun clear() {
        super.clear()
        isSaveNeeded = true
        stan = Stan.GOTOWA
    }

    @Throws(Exception::class)
    fun fillWithContent() {
        synchronized(this) {
            if (stan != Stan.GOTOWA && stan != Stan.UZUPELNIANA) {
                val list = location.newListFiles()

                pageGetter = list.getMoreFunction
                contToken = list.contToken

                fill(list.list)

                sortable = !list.preSorted

                endCreateContents()
            }
        }
    }

    /**
     * Has no effect once the list is GOTOWA; a running page load in UZUPELNIANA is also marked
     * PRZERWANA until that load sets GOTOWA.
     */
    open fun abortCreation() {
        if (stan != Stan.GOTOWA)
            stan = Stan.PRZERWANA
    }

    /**
     * An aborted creation ends empty, because clear drops the rows, sets GOTOWA and marks a save
     * as needed.
     */
    private fun endCreateContents() {
        if (stan == Stan.PRZERWANA)
            clear()
        else
            stan = Stan.GOTOWA
    }


    protected enum class Stan {
        NIEGOTOWA,
        PRZERWANA,
        UZUPELNIANA,
        GOTOWA
    }

    /**
     * Every adapter notification through this method, including the page-load ones, also posts a
     * change event and requests a save.
     */
    override fun notifyAdapters(methodName: String, vararg position: Int) {
        super.notifyAdapters(methodName, *position)
        EventBus.getDefault().post(EventZmianyWPlayliscie(this))
        requestSave()
    }

    enum class SortType {
        NONE,
        RND,
        ALBUM,
        ARTIST,
        TRACKNO,
        TITLE,
    }

    /**
     * Sorts inside await, then calls gdyPosortowana and notifies the adapters; NONE leaves the
     * order unchanged but still notifies. Each comparator calls fullInit on the playables before
     * comparing them.
     */
    open fun sort(sortOrder: SortType, gdyPosortowana: () -> Unit = {}) {
        async {
            await {
                when (sortOrder) {
                    SortType.TRACKNO -> Collections.sort(this@PlaylistFiled) { a, b ->
                        compare(a, b) { a, b ->
                            a.fullInit()
                            b.fullInit()
                            a.comboNr.compareTo(b.comboNr)
                        }
                    }

                    SortType.TITLE -> Collections.sort(this@PlaylistFiled) { a, b ->
                        a.fullInit()
                        b.fullInit()
                        compare(a, b) { a, b ->
                            a.firstLine().compareTo(b.firstLine())
                        }
                    }

                    // The s-prefixed fields win when non-empty, and ties on artist fall back to
                    // title.
                    SortType.ARTIST -> Collections.sort(this@PlaylistFiled) { a, b ->
                        a.fullInit()
                        b.fullInit()
                        compare(a, b) { a, b ->
                            var value = a.sArtist.ifEmpty { a.artist }.compareTo(b.sArtist.ifEmpty { b.artist })
                            if (value == 0) {
                                value = a.sTitle.ifEmpty { a.title }.compareTo(b.sTitle.ifEmpty { b.title })
                            }
                            value
                        }
                    }

                    // Orders by album, then artist, then comboNr, taking album and artist from the
                    // s fields when those are non-empty; two tracks with equal album and artist
                    // are ordered by comboNr.
                    SortType.ALBUM -> Collections.sort(this@PlaylistFiled) { a, b ->
                        a.fullInit()
                        b.fullInit()
                        compare(a, b) { a, b ->
                            var value = a.sAlbum.ifEmpty { a.album }.compareTo(b.sAlbum.ifEmpty { b.album })
                            if (value == 0) {
                                value = a.sArtist.ifEmpty { a.artist }.compareTo(b.sArtist.ifEmpty { b.artist })
                                if (value == 0) {
                                    value = a.comboNr.compareTo(b.comboNr)
                                }
                            }
                            value
                        }
                    }

                    SortType.RND -> przetasuj()
                    else -> {}
                }
            }
            gdyPosortowana()
            notifyAdapters()
        }
    }

    /**
     * Non-playables sort before playables, two non-playables compare by firstLine, and only a pair
     * of playables reaches comp. Example: a folder "b", a track and a folder "a" order as "a",
     * "b", then the track.
     */
    private fun compare(e1: XenoEntry, e2: XenoEntry, comp: (a: Playable<*>, b: Playable<*>) -> Int): Int {
        val e1pl = e1 is Playable<*>
        val e2pl = e2 is Playable<*>

        return if (!e1pl && e2pl) -1
        else if (e1pl && !e2pl) 1
        else if (e1pl && e2pl) {
            comp(e1 as Playable<*>, e2 as Playable<*>)
        } else {
            e1.firstLine().compareTo(e2.firstLine())
        }
    }


    private fun przetasuj() {
        this.shuffle()
    }

}
