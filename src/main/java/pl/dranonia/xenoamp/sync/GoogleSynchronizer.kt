/*
 * Syncs a Google music library in two paged passes: every song becomes a PlayableGoogle that is
 * initialised, saved and given a cached cover icon, then every non-deleted playlist is added to
 * PlaylistIndex. execute fails at once when internet use is blocked, and returns silently, before
 * started(), when the client is not authorized. Each response's nextPageToken feeds the next
 * request until the pages run out. exists and the playlist entries share one path shape, the
 * Google service directory, then '?', then an id.
 */
package pl.dranonia.xenoamp.sync

import com.orhanobut.logger.Logger
import pl.dranonia.android.save
import pl.dranonia.clients.gmusic.JsonGoogleItem
import pl.dranonia.clients.gmusic.JsonGoogleResponse
import pl.dranonia.clients.gmusic.PlayClient
import pl.dranonia.io.FSGoogle
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableGoogle
import pl.dranonia.xenoamp.structures.XenoEntry

class GoogleSynchronizer : XenoSynchronizer(displayTag = "GOOGLE", path = XenoFile(PATH)) {
    companion object {
        var PATH = FSGoogle.dirServiceGoogle
    }

    /**
     * Time of the last progress message, used for the same ten-second throttle as the other
     * synchronizers.
     */
    internal var czasDisp = 0L


    override fun canRun(): Boolean {
        return XenoAmp.anyNetworkAvailable()
    }

    override fun execute() {
        if(XenoAmp.blockInternet) {
            failed(XenoAmp.s(R.string.errorNetTimeout))
            return
        }

        Logger.d("[SYNCS] google music synchronizer =========================================");
        if(!PlayClient.isAuthorized()) {
            Logger.d("[SYNCS] Google not authorized")
            // Returning here skips started(), so no started/finished/failed sequence is reported
            // for this run.
            return
        }
        try {

            Logger.d("[SYNCS] GMusic login succesful")
            var pageTok: String? = null
            var itemCount = 0
            started()
            setMessage(XenoAmp.s(R.string.syncGoogle))
            do {
                val tracks: JsonGoogleResponse = PlayClient.getAllSongs(pageTok)

                // The token is taken before the items are processed so that the loop condition
                // tests this page's token.
                pageTok = tracks.nextPageToken
                // orEmpty lets a page with null items still advance to the next token.
                for (track1 in tracks.items.orEmpty()) {
                    // Returning on cancel leaves the sync without a finished() or failed() call.
                    if(isCancelled) return
                    Logger.d("[SYNCS] " + track1.toString())
                    addGoogleTrack(track1)
                    itemCount++
                    try {
                        if(System.currentTimeMillis()-czasDisp>10000) {
                            czasDisp = System.currentTimeMillis()
                            setMessage(XenoAmp.context.getString(R.string.syncCount).format(itemCount))
                        }
                    } catch(e:NullPointerException) {}
                }
            } while (!XenoUtility.isEmpty(pageTok))

            //now we do the same with playlists
            pageTok = null
            var playlists: JsonGoogleResponse
            do {
                playlists = PlayClient.getAllPlaylists(pageTok)

                pageTok = playlists.nextPageToken
                for (pl in playlists.items.orEmpty()) {
                    if (isCancelled) return
                    if (!pl.deleted) {
                        // The playlist id goes after '?', the same form exists later splits on.
                        val p = XenoFile(FSGoogle.dirServiceGooglePEntry + "?" + pl.id)
                        val e: XenoEntry = Entry(p)
                        PlaylistIndex.addIfNew(e)
                    }
                }
            } while (pageTok != null)

            finished()
        } catch (e:IllegalStateException) {
            Logger.e(e,"[SYNCS] Błąd stanu")
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
        } catch (e:Exception) {
            Logger.e(e,"[SYNCS] Błąd")
            failed(XenoAmp.s(R.string.error) + ":" + e.message)
        }
    }

    /**
     * Errors are logged and shown through setMessage rather than failed(), so one bad track does
     * not end the sync.
     */
    fun addGoogleTrack(track: JsonGoogleItem?) {
        if(track==null) return
        try {
            val xg:PlayableGoogle = PlayableGoogle(PlayableGoogle.toXenoPath(track),track)
            xg.fullInit()
            // realmTrack may be null, and then nothing is saved.
            xg.realmTrack?.save()
            val icon = xg.createXGQ()
            // The cover is fetched and scaled only when its icon is not already cached; a null
            // bitmap is skipped.
            if(!Pokazywacz.iconExists(icon)) {
                val bm = Pokazywacz.bitmapaZXenoFile(icon.directPath)
                if(bm!=null) {
                    Pokazywacz.przeskalujIskeszujBitmapę(bm, icon.icon)
                }
            }
        } catch(e:Exception) {
            Logger.d("Blad podczas updatowania bazy ", e);
            setMessage(XenoAmp.s(R.string.error));
        }
    }

    override fun services(p: String): Boolean {
        return p.startsWith(FSGoogle.dirServiceGoogle)
    }

    override fun exists(p: String): Boolean {
        if(!PlayClient.isAuthorized()) return false
        try {

            // For "…?abc" the id is "abc"; with no '?', indexOf gives -1 and the whole path is
            // used.
            val id = p.substring(p.indexOf("?") + 1)
            val z = !XenoUtility.isEmpty(PlayClient.getStreamUrl(id))
            return z
        } catch (e:Exception) {
            // Any error while asking for a stream URL is treated as the track not existing.
            return false
        }

    }

}
