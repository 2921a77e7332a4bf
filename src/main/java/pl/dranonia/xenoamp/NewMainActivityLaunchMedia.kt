/*
 * Posts a request on the default EventBus to play the playlist built from a media URI.
 */
package pl.dranonia.xenoamp

import android.net.Uri
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import pl.dranonia.xenoamp.covers.Pokazywacz
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Playlist

internal class NewMainActivityLaunchMedia(val pm: Uri, val playNow: Boolean) : Function0<Unit> {

    // -1: start at the opened file (the folder playlist's futureTrack), not at the folder's first one
    override fun invoke() {
        try {
            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(pm), playNow, -1))
        } catch(e:OutOfMemoryError) {
            Logger.d("Out of memory while trying to launch playlist:" + pm, e)
            Pokazywacz.kopnijObrazki()
            // The playlist is built again from pm, because the failed attempt may not have
            // produced one.
            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(pm), playNow, -1))
        }

    }
}
