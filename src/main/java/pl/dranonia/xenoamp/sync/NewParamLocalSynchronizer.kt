/*
 * Walks a directory tree from the configured path, registering playlist files in PlaylistIndex and
 * creating or refreshing database entries for each playable file. Recursion depth is tracked in
 * bailoutRekurencji: execute resets it, the walker increments it before each nested call, and
 * every exit from the walker decrements it. updateWithTags and updateFromCue check
 * ZrodelkoDanych.exists and isFullScan. A known file is skipped in a normal scan and rebuilt in a
 * full scan, and a new file is fully initialised. A listing error calls failed(), but the walk
 * continues and execute still calls finished().
 */
package pl.dranonia.xenoamp.sync

import com.orhanobut.logger.Logger
import jcifs.smb.SmbException
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlayableCue
import pl.dranonia.xenoamp.structures.XenoEntry

class NewParamLocalSynchronizer(p: XenoFile) : XenoSynchronizer(displayTag = "FS", path = p) {
    private var czasDisp = 0L
    /**
     * Count of playable files handled so far, shown in progress messages; it also counts files
     * whose tagging threw.
     */
    private var plikow = 0
    /**
     * Approximate nesting depth; the top-level call has no matching increment, so it ends at -1
     * until the next reset.
     */
    private var bailoutRekurencji = 0

    override fun execute() {
        try {
            started();
            Logger.d("[SYNCS] parametrized local synchronizer For:" + path);
            plikow = 0;
            bailoutRekurencji = 0;
            // With a null path nothing is walked, but finished() is still reported.
            if (!path.isNull()) {
                direcoryWalker(path.getCanonicalFile())
            }
            Logger.d("[SYNCS] finished parametrized local synchronizer For:" + path)
            finished();
        } catch (e:Exception) {
            Logger.d("[SYNCS] parametrized local synchronizer problem", e)
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
        }
    }

    private fun direcoryWalker(root: XenoFile) {
        if (isCancelled) return
        // Directories that XenoFile reports as not scanned (logged as .nomedia) are skipped with
        // their whole subtree.
        if (!root.isScanned) {
            Logger.d("[SYNCS] .nomedia:" + root.path)
            bailoutRekurencji--
            return;
        }
        if (root.name.startsWith(".")) {
            Logger.d("[SYNCS] hidden file, not scanning:" + root.path)
            bailoutRekurencji--
            return
        }
        // Well-known system directories are excluded so the walk stays in user storage.
        if (root.isIn("/acct/") || root.isIn("/cache/") || root.isIn("/config/") || root.isIn("/d/") || root.isIn("/data/") || root.isIn("/dev/") || root.isIn("/efs/") || root.isIn("/etc/") || root.isIn("/osh/") || root.isIn("/preload/") || root.isIn("/proc/") || root.isIn("/res/") || root.isIn("/root/") || root.isIn("/sbin/") || root.isIn("/sys/") || root.isIn("/system/") || root.isIn("/vendor/")) {
            Logger.d("[SYNCS] system dir: " + root.path)
            bailoutRekurencji--
            return
        }

        try {
            val foundHere = root.newListFiles().list

            // Items are copied only while the sync is not cancelled, so a cancel during listing
            // leaves fewer children to visit.
            val copy = ArrayList<XenoEntry>()
            for (item in foundHere) {
                if (!isCancelled) copy.add(item)
            }
            for (child in copy) {
                if (System.currentTimeMillis() - czasDisp > 10000) {
                    czasDisp = System.currentTimeMillis()
                    setMessage(XenoAmp.context.getString(R.string.syncCount).format(plikow))
                }
                if (child.isDirectory && !child.isPlaylistFile()) {
                    // recursion depth limit guards against cyclic links
                    if (bailoutRekurencji <= 30) {
                        bailoutRekurencji++
                        Logger.d("[SYNCS] directory, entering:" + child.path)
                        direcoryWalker(child as XenoFile)
                    } else {
                        Logger.d("[SYNCS] Bailing out from cyclic link (?)")
                        // This return skips the decrement at the end of the walker, so it is done
                        // here instead.
                        bailoutRekurencji--
                        return;
                    }
                }
                else if (child.isPlaylistFile() && !child.name.startsWith("__") && child.isIn("/")) {
                    Logger.d("[SYNCS] added as playlist:" + child.path)
                    PlaylistIndex.addIfNew(Entry(child.path));
                }
                else if (child is Playable<*>) {
                    try {
                        Logger.d("[SYNCS] tagging " + child.path)
                        // The canonical path is passed so database lookups use one form of each
                        // file's path; a tagging error only skips this file.
                        updateWithTags(child.getCanonicalFile());
                    } catch (e:Exception) {
                        Logger.d("[SYNCS] Problem tagging " + child.path)
                    }
                    plikow++;
                }
            }
        } catch (smb:SmbException) {
            Logger.d("[SYNCS] Problem with scanning SMB dir:")
            failed(XenoAmp.s(R.string.error) + ":" + smb.message);
        } catch (e:Exception) {
            Logger.d("[SYNCS] Problem listing dir:", e)
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
        }
        // Normal exit: this balances the increment the caller made before recursing.
        bailoutRekurencji--;
    }

    /**
     * Makes the same skip/rebuild/create decision as updateWithTags, but for cue sheets:
     * insertIntoRealm(false) for a known entry in a full scan, insertIntoRealm(true) for a new
     * one.
     */
    fun updateFromCue(pc: PlayableCue) {
        try {

            var plikÜ: Boolean = ZrodelkoDanych.exists(pc.path)
            // In a normal scan an entry already in the database is left untouched.
            if(plikÜ && !isFullScan) return
                //nie przetwarzamy ponownie

            if (plikÜ && isFullScan) {
                //jesli dziala FullScan dla pliku ktory jest juz w bazie
                //updatejemy go
                try {

                    pc.insertIntoRealm(false);

                } catch (e:Exception) {
                    Logger.d("[SYNCS] Problem updating db:", e);
                }
            } else {
                //jesli dziala zwykly SoftScan i plik nie jest w bazie
                //to budujemy dla niego cala przetwarzalnie

                try {
                    pc.insertIntoRealm(true);

                } catch (e:Exception) {
                    Logger.d("[SYNCS] Problem updating db:", e)
                }
            }
        } catch(e:Exception) {
            Logger.d("[SYNCS] Problem in updateWithTags:", e)
        }
    }

    fun updateWithTags(ścieżkaPliku:XenoFile) {

            try {
                var plikÜ: Boolean = ZrodelkoDanych.exists(ścieżkaPliku.path)

                if(plikÜ && !isFullScan) return
                //nie przetwarzamy ponownie

                if (plikÜ && isFullScan) {
                    //jesli dziala FullScan dla pliku ktory jest juz w bazie
                    //updatejemy go
                    try {
                        val pl: Playable<*> = Entry(ścieżkaPliku) as Playable<*>

                        // In a full scan a known file goes through decreate() and then fullInit()
                        // again.
                        pl.decreate();

                        pl.fullInit()
                    } catch (e:Exception) {
                        Logger.d("[SYNCS] Problem updating db:", e);
                    }
                } else {
                    //jesli dziala zwykly SoftScan i plik nie jest w bazie
                    //to budujemy dla niego cala przetwarzalnie

                    try {
                        val pl: Playable<*> = Entry(ścieżkaPliku) as Playable<*>
                        pl.fullInit()
                    } catch (e:Exception) {
                        Logger.d("[SYNCS] Problem updating db:", e)
                    }
                }
            } catch (e:Exception) {
                Logger.d("[SYNCS]Problem in updateWithTags:", e)
            }



    }

    override fun exists(p: String): Boolean {
        // Paths outside "/" are always reported as existing; local ones must exist and be
        // scannable.
        val pl:XenoFile = XenoFile(p);

        return (if(pl.isIn("/")) (pl.exists && pl.isScanned) else true)
    }

    override fun services(p: String): Boolean {
        // This is a plain string prefix test against the root path's text.
        return p.startsWith(path.path)
    }

    override fun canRun(): Boolean {
        return true
    }
}
