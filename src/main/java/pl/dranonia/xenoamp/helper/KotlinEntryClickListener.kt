/*
 * Handles clicks on a playlist entry row: the menu button opens the track popup, while icon and
 * row clicks only post EventBus events asking to play, change directory or act on a track. Opening
 * the menu and non-playlist row selections also post a tutorial trigger while the tutorial is on.
 */
package pl.dranonia.xenoamp.helper

import android.content.Context
import android.support.v7.widget.PopupMenu
import android.view.View
import de.greenrobot.event.EventBus
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.event.EventTrackAction
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.event.EventZmianyKatalogu
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.SpecialContainerEightTracks
import pl.dranonia.xenoamp.structures.XenoContainer
import pl.dranonia.xenoamp.structures.XenoEntry

fun xenoOnTrojkatClick(v: View, owner: PlaylistFiled, sciezka: XenoEntry, kontekst: Context) {
    val popup = PopupMenu(kontekst, v)
    popup.inflate(R.menu.menu_track)
    sciezka.menuCorrector(popup.menu)
    // Repeat and stop entries are kept only for owners stored under the app's data directory.
    if (!owner.location.isIn(XenoAmp.dataDir().path)) {
        popup.menu.removeItem(R.id.menu_repeat_track)
        popup.menu.removeItem(R.id.trackStop)
    }
    // Menu item handling is delegated to the entry itself through obróbMenu.
    popup.setOnMenuItemClickListener { sciezka.obróbMenu(owner, kontekst, it.itemId) }
    if (XenoAmp.tutorialOn()) {
        EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.MENUTRACKWYBRANE))
    }
    popup.show()
}

fun xenoOnIkonkaClick(owner: PlaylistFiled, sciezka: XenoEntry) {
    if (sciezka is XenoContainer<*>)
    // kliknięcie w listę
    {
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(sciezka), true, 0))
    } else
    {
        // Non-container entries must be XenoFile or the cast throws; playback starts at the
        // position owner.find returns.
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(owner, true, owner.find(sciezka as XenoFile) ))
    }
}

fun xenoOnItemClick(v: View?, owner: PlaylistFiled, sciezka: XenoEntry) {
    // While the owner's playlist is active, any row click plays from this entry, with the same
    // XenoFile cast.
    if (PlaylistIndex.isActive(owner.location)) {
        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(owner, true, owner.find(sciezka as XenoFile)))
    } else {
        val collapsable= sciezka is XenoContainer<*>
        if (collapsable && sciezka !is SpecialContainerEightTracks) {
            EventBus.getDefault().post(EventZmianyKatalogu(sciezka as XenoFile))
            if (XenoAmp.tutorialOn()) {
                EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.TRACKSELECTED))
            }
        } else if (sciezka is Playable<*>  || collapsable)
        {
            // This branch is reached for Playable entries and for SpecialContainerEightTracks;
            // entries that are neither are ignored. The row view is the ancestor of v with id
            // calosc.
            EventBus.getDefault().post(EventTrackAction(XenoUtility.szukajRodzica(v, R.id.calosc) as View, sciezka))
            if (XenoAmp.tutorialOn()) {
                EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.TRACKSELECTED))
            }
        }
    }
}
