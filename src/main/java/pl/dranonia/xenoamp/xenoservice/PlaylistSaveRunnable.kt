package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.event.EventPodaniaOZapisPlaylisty

/**
 * Saves the playlist carried by an [EventPodaniaOZapisPlaylisty].
 */
internal class PlaylistSaveRunnable(
    private val event: EventPodaniaOZapisPlaylisty
) : Runnable {
    override fun run() {
        // An exception from save propagates to the thread running this Runnable.
        event.data.save()
    }
}
