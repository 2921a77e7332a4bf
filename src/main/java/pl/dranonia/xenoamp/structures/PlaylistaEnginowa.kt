/*
 * Keeps the player's active queue as a flat list of playable entries with a cursor on the track
 * being played. Any containers handed to it are expanded by rozwiń into their playables before
 * they are stored. Every insert, removal, move and sort adjusts the cursor so it stays on the same
 * track. Cursor changes post EventZmianyKursora, and installing a whole new list posts
 * EventZmianyGranejListy. wprzódKursor and dajNastępny apply the current track's TrackActions; for
 * CONT, dajNastępny appends suggestions built by dajPropozycje from SoundCloud, 8tracks, or
 * last.fm plus the Realm track database.
 */
package pl.dranonia.xenoamp.structures

import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import io.realm.Realm
import java.util.ConcurrentModificationException
import java.util.Vector
import pl.dranonia.clients.eighttracks.EightTClient
import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.clients.soundcloud.SoundCloud
import pl.dranonia.clients.spotify.SpotifyClient
import pl.dranonia.data.NotifyingVector
import pl.dranonia.io.FS8Tracks
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.event.EventZmianyGranejListy
import pl.dranonia.xenoamp.event.EventZmianyKursora

class PlaylistaEnginowa : PlaylistFiled(Entry(FSXeno.dirMetaEngine) as XenoFile) {

    fun ustawNowąListę(nowa: PlaylistFiled, destKursor: Int, gdyGotowa: () -> Unit) {
        try {
            nowa.fillWithContent()

            if (nowa !is PlaylistaEnginowa) {
                // A destCursor of -1 means resume at nowa.futureTrack if it is set, otherwise
                // start at 0.
                val kursor = if (destKursor == -1)
                        if (nowa.futureTrack != null)
                            nowa.find(nowa.futureTrack as XenoFile)
                        else
                            0
                    else
                        destKursor
                // rozwiń puts the list's playables first and the containers' contents after them.
                val rozwinięty = if (nowa.getOrNull(kursor) is Playable<*>) nowa.take(kursor).count { it is Playable<*> } else kursor

                clear()
                // The cursor, the save, the callback and the event all wait until the add
                // completes, so the cursor is range-checked against the filled list.
                addAllPromise(rozwiń(nowa)).success {
                    cursor = rozwinięty
                    requestSave()

                    gdyGotowa()
                    EventBus.getDefault().post(EventZmianyGranejListy(this))
                }
            }
        } catch (e: Exception) {
            Logger.e(e, "Błąd ustawiania nowej mamy!")

        }
    }

    /**
     * Holds -1 when no track is selected. The setter turns any index outside 0..size-1 into -1.
     * Only valid indices are copied to XenoAmp.lastTrackNumber. The event is posted only when the
     * value changes and the new position holds a track.
     */
    var cursor: Int = -1
        set(newValue: Int) {
            if (newValue != field) {
                synchronized(this) {
                    if (newValue < 0 || (this.size - 1) < newValue)
                        field = -1
                    else {
                        field = newValue
                        XenoAmp.lastTrackNumber = newValue
                    }

                    val pop = this.current
                    if (pop != null) {
                        EventBus.getDefault().post(EventZmianyKursora(pop));
                    }
                }
            }
        }

    public val current: Playable<*>?
        get() {
            return if (cursor >= 0 && cursor < size)
                this[cursor] as Playable<*>
            else
                null

        }

    override fun removeAt(index: Int): XenoEntry {
        // The cursor is fixed only after the removal, because the setter checks the new value
        // against the new size.
        val tmp = super.removeAt(index)
        fixCursorOnRemove(index)
        return tmp
    }

    override fun remove(element: XenoEntry): Boolean {
        val idx = find(element as XenoFile)
        if (idx in 0..size - 1) {
            super.removeAt(idx)
            fixCursorOnRemove(idx)
            return true
        }
        return false
    }

    override fun add(index: Int, element: XenoEntry) {
        super.add(index, element)
        fixCursorOnAdd(index)
    }

    override fun add(o: XenoEntry): Boolean {
        // A container is loaded and flattened into its playables, which are appended. An entry
        // that is neither a container nor a playable is rejected. Appending never shifts the
        // cursor.
        return if (o is XenoContainer<*>) {
            val tmp = Playlist(o)
            tmp.fillWithContent()
            super.addAll(rozwiń(tmp))
            true
        } else if (o is Playable<*>) {
            super.add(o)
            true
        } else
            false
    }

    override fun addAll(elements: Collection<XenoEntry>): Boolean {
        return super.addAll(rozwiń(elements))
    }

    override fun move(from: Int, to: Int) {
        if (from == to) return

        super.move(from, to)
        fixCursorOnMove(from, to)
    }

    override fun clear() {
        // Resetting first means current is null during and after the clear, so no cursor event is
        // posted for a stale track.
        cursor = -1
        super.clear()
    }

    override fun sort(sortOrder: SortType, gdyPosortowana: () -> Unit) {
        // NONE returns without calling gdyPosortowana.
        if (sortOrder == SortType.NONE)
            return

        // The playing track is captured before sorting so the cursor can be re-pointed to it in
        // the callback.
        val current = current
        super.sort(sortOrder) {
            if (current != null)
                cursor = this.find(current as XenoFile)
            gdyPosortowana()
        }
    }

    override fun toString(): String {
        var zwrot = "=======================================\n"
        try {
            if (cursor == -1)
                zwrot += "-->\n"

            var i = 0
            for (entry in this) {
                zwrot += if (i == cursor) "-->" else "   "
                zwrot += entry.toString()
                zwrot += "\n"
                i++
            }
            // The setter never stores size, so a trailing marker appears only if the list changes
            // while this runs. A concurrent change ends the dump early and returns the partial
            // text.
            if (cursor == this.size)
                zwrot += "-->\n"

            zwrot += "=======================================\n"

        } catch (e: ConcurrentModificationException) {

        }

        return zwrot
    }


    /**
     * Moves to the track that should play next and returns false when playback should stop.
     * LOOPTRACK leaves the cursor in place. QUEUE removes the current entry: the removed index
     * equals the cursor, so the cursor keeps its value and now points at the following track, or
     * at the new last one.
     */
    public fun wprzódKursor(): Boolean {
        val pop = current

        if (pop?.action != null) {
            when (pop?.action) {
                XenoEntry.TrackActions.CONT -> null
                XenoEntry.TrackActions.LOOPLIST -> {
                    cursor = 0
                    return true
                }
                XenoEntry.TrackActions.LOOPTRACK -> return true
                XenoEntry.TrackActions.QUEUE -> {
                    removeAt(cursor)
                    return true
                }
                XenoEntry.TrackActions.STOP -> return false
                else -> {}
            }
        }

        if (cursor < this.size - 1) {
            cursor++
            return true
        }
        return false
    }

    public fun wtyłKursor(): Boolean {
        if (cursor - 1 >= 0) {
            cursor--
            return true
        } else
            return false
    }

    /**
     * Peeks at the next track without moving the cursor.
     */
    public fun dajNastępny(): Playable<*>? {
        val pop = this.current

        if (pop?.action != null) {
            when (pop.action) {
                XenoEntry.TrackActions.CONT -> {
                    // The returned track is read before any asynchronous append finishes, so at
                    // the end of the list this can be null even though suggestions are on the way.
                    val coToDodać = dajPropozycje(this.current)
                    // The mark goes to the new last entry once the (maybe deferred) add has landed
                    if (coToDodać.size > 0)
                        addAllPromise(rozwiń(coToDodać)).success { setContinue() }

                    return if (cursor < this.size - 1)
                        this[cursor + 1] as Playable<*>
                    else
                        null
                }
                XenoEntry.TrackActions.LOOPLIST -> {
                    return this[0] as Playable<*>
                }
                XenoEntry.TrackActions.LOOPTRACK -> return this.current
                XenoEntry.TrackActions.STOP -> return null
                else -> {}
            }
        }

        return if (cursor < this.size - 1)
            this[cursor + 1] as Playable<*>
        else
            null

    }

    /**
     * Example: with cursor 4, removing index 2 gives 3. If cursor 4 is the last entry and is
     * itself removed, the size check pulls it to 3. An empty list forces -1.
     */
    private fun fixCursorOnRemove(usuwany: Int): Boolean {
        var zmienilo = false;
        if (usuwany < cursor) {
            cursor -= 1
            zmienilo = true
        }
        if (cursor >= this.size) {
            this.cursor = this.size - 1;
            zmienilo = true
        }

        if (this.size == 0) {
            this.cursor = -1
            zmienilo = true
        }
        return zmienilo
    }

    private fun fixCursorOnAdd(dodawany: Int) {
        // Inserting at or before the cursor pushes the playing track one place right. This runs
        // after the insert, so cursor+1 is still in range.
        if (dodawany <= cursor) {
            this.cursor = cursor + 1;
        }
    }

    /**
     * Example with cursor 3: moving 5 to 2 gives 4, moving 1 to 4 gives 2, and moving 3 to 0 gives
     * 0. Moves entirely on one side of the cursor leave it unchanged.
     */
    private fun fixCursorOnMove(from: Int, to: Int): Boolean {
        if (from > cursor && to > cursor) return false
        if (from < cursor && to < cursor) return false

        if (from == cursor) {
            cursor = to
            return true
        }

        if (from > cursor && to <= cursor) {
            cursor++
            return true
        }

        if (from < cursor && to >= cursor) {
            cursor--
            return true
        }

        return false
    }

    /**
     * Builds candidate follow-up entries for pop, returning an empty list for null or when a
     * lookup fails. Only the local-library branch removes entries already queued and applies
     * SortType.RND.
     */
    public fun dajPropozycje(pop: Playable<*>?): NotifyingVector<XenoEntry> {
        var zwrot = PlaylistAnonymous()

        if (pop == null) return zwrot

        if (pop is PlayableSoundCloud) {
            val p = SoundCloud()
            val wynik = p.getSimilarTracks(pop.justQuery)
            wynik.tracks.forEach { zwrot.add(PlayableSoundCloud(it)) }
        }
        else if (pop is PlayableEightTracks) {
            try {
                // Uses credentials stored for the 8tracks root if there are any; otherwise it asks
                // for the next track without logging in.
                val regi = AdapterKredenszjali.findLongestMatch(XenoFile(FS8Tracks.FSDIR_8TRACKS_ROOT))

                val klient = EightTClient()

                if (regi != null)
                    klient.login(regi.user, regi.pass)

                val następny = klient.next(pop.mixId, false)

                if (następny.track != null) {
                    val tmp = PlayableEightTracks(następny.track!!)
                    tmp.mixId = pop.mixId
                    // The suggestion keeps the mix id and the CONT action, so playing it asks the
                    // same mix for another track.
                    tmp.action = XenoEntry.TrackActions.CONT

                    zwrot.add(tmp)
                }
            } catch (e: Exception) {
                Logger.e(e, "Problem getting next 8Tracks");
            }
        } else if (pop is PlayableSpotify){
            val data = SpotifyClient.getTrack(pop.justQuery)
            val artysta = data.artists
            if (artysta != null){
                val artist = artysta[0]
                if (artist != null){
                    artist.id
                }
            }
        }
        else {
            try {
                val info = LastfmParser.getArtist(pop.artist, "")
                info?.artist?.similar?.artist?.forEach {
                    value ->
                    val podobne = Realm.getDefaultInstance().use { baza ->
                        val wynik = baza.where(RTrack::class.java).contains("artist.name", value.name).or().contains("album.artist.name", value.name).findAll()
                        baza.copyFromRealm(wynik)
                    }

                    val converted = podobne.map{trackRealm -> Entry(trackRealm.path)}

                    zwrot.addAll(converted)
                }
            } catch (e: Exception)
            {
                Logger.d("Problem looking for similar tracks on last.fm")
            }

            val itemsRTrack = Realm.getDefaultInstance().use { baza ->
                val wynik = baza.where(RTrack::class.java).contains("artist.name", pop?.artist).or().contains("album.artist.name", pop?.artist).findAll()
                baza.copyFromRealm(wynik)
            }

            zwrot.addAll(itemsRTrack.map{trackRealm -> Entry(trackRealm.path)})


            // drop suggestions that are already on this playlist
            val iterator = zwrot.iterator()
            while (iterator.hasNext()) {
                if (this.find(iterator.next() as XenoFile) != -1)
                    iterator.remove()
            }

            zwrot.sort(SortType.RND)
        }

        return zwrot
    }

    companion object {
        public fun rozwiń(nowa: Collection<XenoEntry>): Vector<XenoEntry> {
            val tmp = Vector<XenoEntry>(nowa.size)
            tmp.addAll(nowa)
            return rozwińListę(Vector<XenoEntry>(), tmp)
        }

        public fun rozwińListę(tworzona: Vector<XenoEntry>, todo: Vector<XenoEntry>): Vector<XenoEntry> {
            while (true) {
                if (todo.size == 0)
                    return tworzona

                var pop: XenoEntry = todo[0]
                todo.removeAt(0)

                if (pop is Playable<*>) {
                    tworzona.add(pop)
                    continue
                } else if (pop is XenoContainer<*>) {

                    if (!pop.isPlaylistFile()) {
                        val plej = Playlist(pop)

                        try {
                            plej.fillWithContent()
                        } catch (e: Exception) {

                        }

                        todo.addAll(plej)
                    }
                }

            }

            return tworzona
        }


    }

}
