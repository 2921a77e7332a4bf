/*
 * Lists a cue sheet as a container. services accepts playlist files whose extension begins with
 * "cue", and entry picks a container, cue track or placeholder entry. getDir parses the sheet into
 * one PlayableCue per track, each sharing the parsed sheet.
 */
package pl.dranonia.io

import com.orhanobut.logger.Logger
import java.io.IOException
import jwbroek.cuelib.CueParser
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.structures.EnterableContainerPlaylist
import pl.dranonia.xenoamp.structures.PlayableCue
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.structures.XenoEntryDummy

class FScue : FSComponent() {
    override fun services(ścieżka: XenoFile) =
            ścieżka.isPlaylistFile() && ścieżka.extension.startsWith("cue")

    override fun entry(ście: XenoFile): XenoEntry = when {
        ście.isPlaylistFile() -> EnterableContainerPlaylist(ście)
        ście.isAudio() -> PlayableCue(ście)
        else -> XenoEntryDummy(ście.name, ście.path)
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val items = NotifyingVector<XenoEntry>()
        try {
            XenoFileInputStream(d).use {
                val cuesheet = CueParser.parse(it)
                if (cuesheet != null) {
                    for (track in cuesheet.allTrackData) {
                        // Each track gets the sheet's path plus "?" and its number as its address,
                        // so track 3 of a.cue becomes a.cue?3.
                        val cf = XenoFile(d.path + "?" + track.number)
                        items.add(PlayableCue(cf, cuesheet))
                    }
                }
            }
        } catch (e: IOException) {
            // A read failure is only logged, so the result keeps any tracks added before it, and a
            // null parse gives an empty list.
            Logger.e(e, "Problem reading cuesheet:")
        }
        return FSDirResult(items, true)
    }
}
