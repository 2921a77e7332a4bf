/*
 * Syncs Last.fm events for the city stored in the cityPref preference. shouldStart() decides
 * whether a sync is due from a per-sync flag and the time of the last sync. execute() fetches page
 * 1 to learn the page count, fetches each later page with a one-second pause, and passes every
 * page to updateWithEvent(). Only a run that completes without an exception stores the new sync
 * time and clears the flag; a failed run leaves both unchanged.
 */
package pl.dranonia.xenoamp.sync

import com.orhanobut.logger.Logger
import pl.dranonia.clients.lastfm.LastfmEvents
import pl.dranonia.clients.lastfm.LastfmParser
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.helper.XenoUtility

class EventSynchronizer : XenoSynchronizer("EVENT", XenoFile(PATH)) {
    override fun canRun(): Boolean {
        if (!XenoAmp.anyNetworkAvailable()) return false
        return true
    }

    override fun shouldStart(): Boolean {
        val prefs = XenoAmp.commonPreferences
        val city = prefs.getString("cityPref", "");
        // With no city set, a sync is never due, whatever the flag or date say.
        if (XenoUtility.isEmpty(city)) return false
        val last = prefs.getLong(getSyncPrefName("_date"), 0);
        val timeDiff = System.currentTimeMillis() - last;
        // whole days since the last sync
        val out = (timeDiff / 86400000).toFloat();
        // For example, if no date was ever stored, last is 0, the difference covers decades, and
        // the sync is due.
        val outD = out > 30;
        // The flag defaults to true, so the first check after a city is set starts a sync unless
        // one is already running.
        return (prefs.getBoolean(this.getSyncPrefName(""), true) || outD) && !isRunning();
    }

    companion object {
        var PATH = "xeno:/sync/event"
        var lastfmKey = "YOUR_LASTFM_API_KEY"
    }

    override fun services(p: String) = false;

    override fun exists(p: String) = true;

    override fun execute() {
        if (XenoAmp.blockInternet) {
            failed(XenoAmp.s(R.string.errorNetTimeout))
            return
        }
        started()
        val prefs = XenoAmp.commonPreferences
        val city = prefs.getString("cityPref", "");
        setMessage(XenoAmp.s(R.string.syncEvents))

        Logger.d("[SYNCS] event synchronizer =========================================")
        try {
            // Pages hold 200 events; a null first result skips the paging loop but still marks the
            // sync as done.
            val first = LastfmParser.getEvents(city!!, 200, 1);
            if (first != null && first.events != null) {

                // With totalPages = 3, pages 2 and 3 are fetched, and a one-second pause follows
                // each of them.
                val page = first.events!!.attr!!.totalPages;
                updateWithEvent(first.events);
                if (page > 1) {
                    for (i in 2..page) {
                        val conc = LastfmParser.getEvents(city, 200, i);
                        // A null result on a later page throws here, and the catch below reports
                        // the run as failed.
                        updateWithEvent(conc!!.events);
                        Thread.sleep(1000);
                    }
                }
            }
            val editor = prefs.edit();
            editor.putLong(getSyncPrefName("_date"), System.currentTimeMillis())
            editor.putBoolean(getSyncPrefName(""), false);
            // The date and flag are written only after all pages are processed, so an exception
            // keeps the sync due.
            editor.commit();
            finished()
        } catch (e: Exception) {
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
            Logger.d("[SYNCS] Event sync problem:", e)
        }
    }

    fun updateWithEvent(eventList: LastfmEvents?) {
        if (eventList != null) {
            // A page without an event array throws here and fails the whole run through
            // execute()'s catch.
            for (evt in eventList.event!!) {
                evt.cancelled
            }
        }
    }


}
