/*
 * Deletes stored tracks from the Realm database that no other synchronizer still accounts for.
 * execute walks every RTrack and asks each synchronizer in the vector whether it services the
 * track's path and, if so, whether the file exists. A track is deleted when no synchronizer
 * services it, or when one that does reports it missing. Progress is pushed through setMessage,
 * throttled by SYNC_UPDATE, and the Realm instance is closed in finally whether the run succeeds
 * or fails.
 */
package pl.dranonia.xenoamp.sync

import com.orhanobut.logger.Logger
import io.realm.Realm
import java.util.Vector
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.database.RTrack

class PurgeSynchronizer : XenoSynchronizer {
    val synchronizatory : Vector<XenoSynchronizer>
    /**
     * Starts at 0, so the first processed track always publishes a progress message.
     */
    private var czasDisp = 0L

    constructor(synchronizatory : Vector<XenoSynchronizer>, p: XenoFile) : super("PURGE", p) {
        this.synchronizatory = synchronizatory
    }

    override fun canRun(): Boolean {
        return true
    }

    /**
     * Returning false means a PurgeSynchronizer placed in the vector never keeps a track alive by
     * itself.
     */
    override fun services(p: String): Boolean {
        return false
    }

    override fun exists(p: String): Boolean {
        return true
    }

    override fun execute() {
        started()

        val ret = Realm.getDefaultInstance()

        try{
            Logger.d("[SYNCS] Purge =========================================")
            val icount = ret.where(RTrack::class.java).findAll()

            val ilekc = icount.size
            var idx = 0
            for (r in icount) {
                var keep = false
                for (s in synchronizatory) {
                    try {
                        // An IllegalStateException here counts as "not serviced", so that
                        // synchronizer does not vote to keep the track.
                        if (!s.services(r.path)) continue
                    } catch (e: IllegalStateException) {
                        continue
                    }

                    keep = true

                    // Stays null when exists throws; the track is then neither deleted nor logged
                    // by this synchronizer, yet keep is already true, so it survives.
                    var existance: Boolean? = null
                    try {
                        existance = s.exists(r.path)
                    } catch (e: IllegalStateException) {
                    }

                    try {
                        if (existance != null && !existance) {
                            Logger.d("[SYNCS-" + s.path + "] Purge:" + r)
                            // Deletes every record sharing this path, not only r.
                            ret.executeTransaction { it.where(RTrack::class.java).equalTo("path", r.path).findAll().deleteAllFromRealm() }
                        } else if (existance != null)
                            Logger.d("[SYNCS-" + s.path + "] Keep:" + r)

                    } catch (e: IllegalStateException) {
                    }
                }

                if (!keep) ret.executeTransaction { it.where(RTrack::class.java).equalTo("path", r.path).findAll().deleteAllFromRealm() }

                ++idx
                // The loop body only runs when the result set is non-empty, so ilekc is never zero
                // here; 3 of 8 tracks gives 300/8 = 37%.
                val proc = idx * 100 / ilekc

                val elapsedTime = System.currentTimeMillis() - czasDisp
                if (elapsedTime > SYNC_UPDATE) {
                    czasDisp = System.currentTimeMillis()

                    setMessage("$proc%")
                }
            }

            finished()
        } catch (e:Exception) {
            Logger.d("[SYNCS] Problem with purge", e)
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
        } finally {
            ret?.close()
        }
    }
}
