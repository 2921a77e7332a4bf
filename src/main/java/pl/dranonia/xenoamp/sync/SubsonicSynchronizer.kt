/*
 * Copies one Subsonic server's playlists and its artist, album and track tree into local storage.
 * The constructor derives the server address from the mount path. execute checks the network block
 * and for a matching account, then pings the server and rebuilds each server playlist as a local
 * Playlist. It then walks indexes, artists, albums and tracks through getDirectoryById and saves
 * each track with addSubsonicTrack. Each finished index name is stored as the resume string, so an
 * interrupted run skips indexes that sort before it; finished() clears that string.
 */
package pl.dranonia.xenoamp.sync

import com.orhanobut.logger.Logger
import pl.dranonia.android.save
import pl.dranonia.clients.subsonic.SubsonicAuthException
import pl.dranonia.clients.subsonic.SubsonicClient
import pl.dranonia.clients.subsonic.SubsonicException
import pl.dranonia.clients.subsonic.rest.Artist
import pl.dranonia.clients.subsonic.rest.Child
import pl.dranonia.clients.subsonic.rest.Index
import pl.dranonia.io.FSsubsonic
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableSubsonic
import pl.dranonia.xenoamp.structures.Playlist

class SubsonicSynchronizer : XenoSynchronizer {
    /**
     * Throttle timestamp for progress messages; 0 makes the first album publish one.
     */
    internal var czasDisp = 0L

    internal var scieżka: XenoFile
    internal var adres: String

    constructor(scieżka: XenoFile) : super("SUBSONIC", scieżka) {
        this.scieżka = scieżka

        // Strips the mount prefix and forces a trailing slash, e.g. FSDIR_SUBSONIC_ROOT followed
        // by "srv" gives adres "srv/", so later concatenation keeps the address as its own
        // segment.
        adres = scieżka.path.substring(FSsubsonic.FSDIR_SUBSONIC_ROOT.length)
        if (!adres.endsWith("/")) adres = "$adres/"
    }

    override fun canRun(): Boolean {
        return XenoAmp.anyNetworkAvailable()
    }

    /**
     * Claims every path under this mount path, which is what PurgeSynchronizer checks before
     * asking exists.
     */
    override fun services(p: String): Boolean {
        return p.startsWith(path.path)
    }

    /**
     * Always true, so a Subsonic track this synchronizer services is never purged for being
     * missing.
     */
    override fun exists(p: String): Boolean {
        return true
    }

    override fun execute() {
        // Returns through failed() without started(), so the state goes straight to FAILED.
        if (XenoAmp.blockInternet) {
            failed(XenoAmp.s(R.string.errorNetTimeout))
            return
        }

        var suc = AdapterKredenszjali.findLongestMatch(scieżka)
        // No matching account: finished() is called without started(), which still clears the
        // start flag and resume string.
        if (suc == null) {
            finished()

            return
        }

        started()

        setMessage(XenoAmp.s(R.string.syncSubsonic))

        Logger.d("[SYNCS] subsonic synchronizer =========================================")
        try {
            val sc = SubsonicClient(XenoFile(scieżka))
            sc.ping()

            try {
                val subs = sc.playlists().playlist
                if(subs != null) {
                    for (sub in subs) {
                        val pl = sc.getPlaylistById(sub.id)
                        val playlista = Playlist(pl.name)

                        val sciezki = pl.entry
                        if (sciezki != null) {
                            for (s in sciezki) {
                                // Entry path is root + adres + TENTRY + track id, e.g. adres
                                // "srv/" and id 42 give root + "srv/" + TENTRY + "42".
                                playlista.add(Entry("${FSsubsonic.FSDIR_SUBSONIC_ROOT}$adres${FSsubsonic.FSDIR_SUBSONIC_TENTRY}${s.id}"))
                            }
                        }

                        playlista.requestSave()
                        // The saved playlist is registered in PlaylistIndex by its location.
                        PlaylistIndex.addIfNew(Entry(playlista.location))
                    }
                }
            } catch (e: Exception) {
                //Playlista jest opcjonalna, nie chcemy blokowac synchronizacji
                Logger.d("Problem listing Subsonic playlists")
            }

            // Empty on a fresh run; every name compares >= "" so all indexes are kept.
            var indeksy_backup = getResumeString()
            var indeksy = sc.getIndexes("").index

            if (indeksy != null) {
                val poindeksy = ArrayList<Index>()

                for (i in indeksy) {
                    // Case-insensitive resume filter: with "C" saved, "c" and "D" are kept and "B"
                    // is dropped. The saved index itself is processed again, since its name is
                    // only stored after it completes.
                    if (!this@SubsonicSynchronizer.isCancelled && i.name.compareTo(indeksy_backup, ignoreCase = true) >= 0)
                        poindeksy.add(i)
                }

                var ileutworow = 0
                for (i in poindeksy) {
                    val artysci = i.artist
                    if (artysci != null) {
                        val posortowani = ArrayList<Artist>()
                        for (w in artysci) {
                            // Once cancelled, this and the similar filter loops yield empty lists,
                            // so no further directory requests are made for the remaining items.
                            if (!this@SubsonicSynchronizer.isCancelled)
                                posortowani.add(w)
                        }

                        for (w in posortowani) {
                            Logger.d("[SYNCS] Subsonic wykonawca:" + w.name)
                            val albumy = sc.getDirectoryById(w.id).child
                            if (albumy != null) {
                                val posortowaneAlbumy = ArrayList<Child>()

                                for (q in albumy) {
                                    if (!this@SubsonicSynchronizer.isCancelled)
                                        posortowaneAlbumy.add(q)
                                }

                                for (a in posortowaneAlbumy) {
                                    Logger.d("[SYNCS] Subsonic album:" + a.title)

                                    val utwory = sc.getDirectoryById(a.id).child

                                    try {

                                        // Calculate the time that the last update has occurred and see if we need to perform another
                                        // one yet.
                                        val elapsedTime = System.currentTimeMillis() - czasDisp
                                        if (elapsedTime > SYNC_UPDATE) {
                                            czasDisp = System.currentTimeMillis()

                                            // Shows the number of tracks saved so far, at most
                                            // once per SYNC_UPDATE milliseconds.
                                            setMessage(String.format(XenoAmp.context.getString(R.string.syncCount), ileutworow))
                                        }
                                    }catch (e:NullPointerException) {
                                        //NPE z getString() jest pomijany, komunikat nie zostaje zaktualizowany
                                    }
                                    if (utwory != null) {
                                        val posortowaneUtwory = ArrayList<Child>()
                                        for (e in utwory) {
                                            if (!this@SubsonicSynchronizer.isCancelled)
                                                posortowaneUtwory.add(e)
                                        }

                                        for (o in posortowaneUtwory) {
                                            Logger.d("[SYNCS] Subsonic track:" + o.title)
                                            addSubsonicTrack(o, adres)

                                            ileutworow++
                                        }
                                    }
                                }


                            }
                        }

                    }
                    // Stored only after every artist of this index is handled, so a crash
                    // mid-index resumes at this same index.
                    indeksy_backup = i.name
                    setResumeString(indeksy_backup)
                }
            }

            finished()
        } catch (e: SubsonicAuthException) {
            // Authentication failures get their own message; other Subsonic errors and any
            // remaining exception report their text after the generic error string.
            failed(XenoAmp.s(R.string.errorSubsonicNotAuth))
        } catch (e: SubsonicException) {
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
            Logger.d("[SYNCS] Problem syncing subsonic:", e)
        } catch (e: Exception) {
            // Logs and marks the run as failed.
            Logger.e(e, "Problem syncing Subsonice playlists")
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
        }
    }

    /**
     * fullInit fills realmTrack from the Subsonic entry; nothing is saved if it stays null.
     */
    fun addSubsonicTrack(track: Child, adres: String) {
        val nt = PlayableSubsonic(track, adres)
        nt.fullInit()

        nt.realmTrack?.save()
    }
}
