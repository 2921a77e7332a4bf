/*
 * Turns incoming intents into synchronizer jobs and runs them one at a time on a single-worker
 * Kovenant context. onHandleIntent chooses an action and calls a start method, which gathers
 * synchronizers from rejestrSynchronizatorów or builds one directly, then passes each to zapuść.
 * zapuść skips any job whose class and path match an entry already in queue. Otherwise it adds the
 * job to queue, and the entry is removed on the UI thread once the task settles. onCreate
 * registers with EventBus so that connectivity events can cancel queued jobs that cannot run, and
 * onDestroy unregisters.
 */
package pl.dranonia.xenoamp.xenoservice

import android.app.IntentService
import android.content.Intent
import android.os.IBinder

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import java.util.Vector

import nl.komponents.kovenant.Kovenant
import nl.komponents.kovenant.buildDispatcher
import nl.komponents.kovenant.task
import nl.komponents.kovenant.ui.alwaysUi

import pl.dranonia.data.NotifyingVector
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.event.EventZmianyLacznosci
import pl.dranonia.xenoamp.sync.BIOSSynchronizer
import pl.dranonia.xenoamp.sync.EventSynchronizer
import pl.dranonia.xenoamp.sync.FastSynchronizer
import pl.dranonia.xenoamp.sync.NewParamLocalSynchronizer
import pl.dranonia.xenoamp.sync.PurgeSynchronizer
import pl.dranonia.xenoamp.sync.XenoSynchronizer

class XenoSyncService : IntentService("XenoSyncService") {

    companion object {
        /**
         * Packs the action, the full flag and the path into an explicit intent. If startService
         * throws IllegalStateException, the request is dropped without any notice.
         */
        fun startSyncServiceWithActionPath(akcja: String, pat: String, full: Boolean) {
            try {
                val intent = Intent(XenoAmp.context, XenoSyncService::class.java)
                intent.action = akcja
                intent.putExtra(SCAN_INTENT_EXTRA_FULL, full)
                intent.putExtra(SCAN_INTENT_EXTRA_PATH, pat)
                XenoAmp.context.startService(intent)
            } catch (e: IllegalStateException) {

            }

        }

        /**
         * These are mutable vars that serve as both the action strings and the extra keys. The
         * sender and onHandleIntent read whatever values they hold at that moment.
         */
        var SCAN_INTENT_ACTION_ATWILL = "all"
        var SCAN_INTENT_ACTION_BYTAG = "bytag"
        var SCAN_INTENT_ACTION_PURGE = "purge"
        var SCAN_INTENT_EXTRA_FULL = "full"
        var SCAN_INTENT_EXTRA_PATH = "tag"
    }


    /**
     * Holds the synchronizers that are waiting or running. jużWKolejce reads it for de-duplication
     * and onEventMainThread reads it for cancellation.
     */
    val queue = NotifyingVector<XenoSynchronizer>()
    /**
     * Runs on the IntentService worker thread. Any intent whose action is null is ignored after
     * its extras are read.
     */
    override fun onHandleIntent(intent: Intent?) {
        if (intent == null) {
            return
        }

        // Falls back to false when the full flag is missing. A missing path gives null.
        val b = intent.getBooleanExtra(SCAN_INTENT_EXTRA_FULL, false)
        val s = intent.getStringExtra(SCAN_INTENT_EXTRA_PATH)


        if (intent.action != null) {
            Logger.d("[SYNCS] otrzymał intent:${intent.action}")
            if (Intent.ACTION_MEDIA_SCANNER_FINISHED == intent.action) {
                Logger.d("[SYNCS] dostał info o skanerze androidowym, wymusza skan lokalny")
                startLocalSyncAndPurge(false)
            } else {
                if (SCAN_INTENT_ACTION_ATWILL == intent.action) {
                    Logger.d("[SYNCS] prośba o uruchomienie przerwanych skanów")
                    startSyncIfNeeded()
                } else if (SCAN_INTENT_ACTION_PURGE == intent.action) {
                    // The purge branch and the path branch both require the path extra, because !!
                    // throws when it is absent.
                    Logger.d("[SYNCS] prośba o purge: ${s!!}")
                    startPurge(s)
                } else {

                    // Any action other than the scanner broadcast, all or purge, such as bytag, is
                    // handled as a path request. A blank path only logs a message.
                    if (!s!!.isBlank()) {
                        Logger.d("[SYNCS] prośba o skan ze ścieżki: $s")
                        startSyncByUrl(s, b)

                    } else {
                        Logger.d("[SYNCS] pusty intent, pewnie tylko prośba o enum")
                    }

                }
            }
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return LocalBinder(this)
    }

    private fun startFastSync() {
        val ta = FastSynchronizer()
        ta.forceStart(true)
        zapuść(ta)
    }

    private fun startSyncByUrl(url: String, b: Boolean) {
        if (FastSynchronizer.PATH == url) {
            Logger.d("[SYNCS] Prośba o szybki skan")
            startFastSync()
        } else {
            // A url that starts with "/" or "smb:/", for example "/music", gets a new
            // NewParamLocalSynchronizer. Any other url is matched with isIn against the full
            // registry, and every match is forced with b.
            if (!url.startsWith("/") && !url.startsWith("smb:/")) {

                val zaleteDoSynchro = rejestrSynchronizatorów(true).filter { z->z.path.isIn(url) }

                for (s in zaleteDoSynchro) {
                    Logger.d("[SYNCS] Do synchronizacji nada się:${s.displayTag}")
                    s.forceStart(b)
                    zapuść(s)
                }

            } else {
                val z = pl.dranonia.xenoamp.sync.NewParamLocalSynchronizer(XenoFile(url))
                z.forceStart(b)
                zapuść(z)
            }
        }
    }

    /**
     * Takes only registry(false) entries that report shouldStart. Each zapuść call is wrapped, so
     * one failure is logged and the rest are still queued.
     */
    private fun startSyncIfNeeded() {
        val zaleteDoSynchro = rejestrSynchronizatorów(false).filter { z->z.shouldStart() }
        for (z in zaleteDoSynchro) {
            try {
                Logger.d("[SYNCS] wznawiam: ${z.displayTag}${z.path.path}")
                zapuść(z)
            } catch (e: Exception) {
                Logger.d("Problem running required synchronizer ${z.path.path}")
            }

        }
    }

    private fun startLocalSyncAndPurge(b: Boolean) {
        // The local "/" entry is added first because the registry read below must be able to find
        // it.
        if (!AdapterKredenszjali.hasLocalSync()) {
            AdapterKredenszjali.addIfNew2(XenoFile("/"), "", "", true)
        }
        val zaleteDoSynchro = rejestrSynchronizatorów(false).filter { z->z.path.isIn("/") }

        for (zaleta in zaleteDoSynchro) {
            Logger.d("[SYNCS] Forcing sync of:${zaleta.path.path}")
            zaleta.forceStart(b)
            zapuść(zaleta)
            // Each purge is queued right after the sync for the same path. A purge is built from
            // the full registry.
            zapuść(PurgeSynchronizer(rejestrSynchronizatorów(true), zaleta.path))
        }

    }

    private fun startPurge(obszar: String) {
        Logger.d("[SYNCS] purge:$obszar")
        zapuść(PurgeSynchronizer(rejestrSynchronizatorów(true), XenoFile(obszar)))
    }

    /**
     * Builds fresh instances on every call: the adapter's synchronizers, selected by all, plus one
     * EventSynchronizer and one BIOSSynchronizer.
     */
    private fun rejestrSynchronizatorów(all: Boolean): Vector<XenoSynchronizer> {
        val skanery = Vector<XenoSynchronizer>()
        skanery.addAll(AdapterKredenszjali.getServicesSynchronizers(all))
        skanery += EventSynchronizer()

        skanery += BIOSSynchronizer()

        return skanery
    }

    override fun onCreate() {
        super.onCreate()
        Logger.d("XenoAmp sync service started!")
        // Registration is needed for onEventMainThread to receive EventZmianyLacznosci.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.d("XenoAmp sync service finished!")
        queueCtx.stop(block = false)   // the synchronizers already queued still run, then its worker ends

        try {
            EventBus.getDefault().unregister(this)
        } catch(e: Exception) {

        }
    }

    // Single-threaded context so synchronizers run one after another
    val queueCtx = Kovenant.createContext {
        workerContext.dispatcher = buildDispatcher {
            // A limit of one concurrent task is what runs the queued synchronizers strictly one
            // after another.
            concurrentTasks = 1

            name = "XenoSyncContext"
            pollStrategy { yielding(1); blocking() }   // an idle worker waits for the next task, not ends

        }
    }


    /**
     * Skips a synchronizer of the same kind and path as one already in queue, pending or running.
     * The entry leaves queue on the UI thread once the task settles, whether it succeeded or failed.
     */
    private fun zapuść(s: XenoSynchronizer) {
        if (!jużWKolejce(s)) {
            queue.add(s)
            task(queueCtx) {
                s.execute()
            }.alwaysUi { queue.remove(s) }
        }
    }

    /**
     * Treats two jobs as duplicates only when the paths are equal and the runtime classes are
     * identical. Two PurgeSynchronizers for "/" are duplicates. A NewParamLocalSynchronizer and a
     * PurgeSynchronizer on the same path are not, so both are queued.
     */
    private fun jużWKolejce(nowy: XenoSynchronizer): Boolean {
        for (kolejka in queue) {
            if (kolejka is XenoSynchronizer) {
                if (kolejka.path.equals(nowy.path) && kolejka.javaClass == nowy.javaClass) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs on the main thread when connectivity changes. Cancelled entries remain in queue until
     * their task settles and alwaysUi removes them.
     */
    fun onEventMainThread(e: EventZmianyLacznosci) {
        for(kolejka in queue) {
            if (kolejka is XenoSynchronizer) {
                if (!kolejka.canRun()) {
                    kolejka.cancel()
                }
            }
        }
    }


}
