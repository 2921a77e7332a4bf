/*
 * Builds an anonymous playlist from the file listing at a Spotify entry path. The path is
 * FSDIR_SPOTIFY_AENTRY, then "?", then the given id. The playlist is posted on the default
 * EventBus with the flag true and index 0.
 */
package pl.dranonia.xenoamp

import de.greenrobot.event.EventBus
import pl.dranonia.io.FSSpotify
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.PlaylistAnonymous

internal class NewMainActivityIntentPlaylist(val id: String) : Function0<Unit> {

    override fun invoke() {
        val playlist = PlaylistAnonymous()
        playlist.addAll(XenoFile(FSSpotify.FSDIR_SPOTIFY_AENTRY + "?" + id).newListFiles().list)
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(playlist, true, 0))
    }
}
