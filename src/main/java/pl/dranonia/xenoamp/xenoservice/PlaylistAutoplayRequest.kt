package pl.dranonia.xenoamp.xenoservice

import de.greenrobot.event.EventBus
import pl.dranonia.io.FSXeno
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistFiled

/** Posts a request to play the engine meta playlist, using the autoplay
 *  preference and the last track number. */
internal object PlaylistAutoplayRequest : Function0<Unit> {

    override fun invoke() {
        // The autoplay preference and last track number are read when this runs, not when the
        // event is handled.
        EventBus.getDefault().post(
            EventPodaniaOGraniePlaylisty(
                PlaylistFiled(Entry(FSXeno.dirMetaEngine) as XenoFile),
                XenoAmp.autoplayPref,
                XenoAmp.lastTrackNumber
            )
        )
    }
}
