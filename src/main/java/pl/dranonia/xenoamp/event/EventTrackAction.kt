/*
 * Event carrying a nullable View as data, plus either a track entry or a playlist, chosen by which
 * constructor was called.
 */
package pl.dranonia.xenoamp.event

import android.view.View
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class EventTrackAction : EventBazowy<View?>
{
    constructor(init: View?, ee: XenoEntry) : super(init)
    {
        entry = ee
    }

    constructor(init: View?, pp: PlaylistFiled) : super(init)
    {
        playlist = pp
    }


    /**
     * Stays null when the playlist constructor was used.
     */
    var entry: XenoEntry? = null
        get
        internal set

    var playlist: PlaylistFiled? = null
        get
        internal set
}
