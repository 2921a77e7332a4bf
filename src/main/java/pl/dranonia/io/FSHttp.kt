/*
 * Maps network URLs to playable entries. It claims http, https, mms and rtmp paths, and entry
 * picks the player type by the path's prefix, falling back to PlayableHttp.
 */
package pl.dranonia.io

import pl.dranonia.xenoamp.structures.PlayableHttp
import pl.dranonia.xenoamp.structures.PlayableMms
import pl.dranonia.xenoamp.structures.PlayableRtmp
import pl.dranonia.xenoamp.structures.PlayableSoundCloud
import pl.dranonia.xenoamp.structures.XenoEntry

class FSHttp : FSComponent() {
    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn("http") || ścieżka.isIn("https") || ścieżka.isIn("mms") || ścieżka.isIn("rtmp")
    }

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        TODO("not implemented")
    }

    override fun entry(ście: XenoFile): XenoEntry {
        // The SoundCloud prefix is tested first, since such URLs would otherwise fall through to
        // PlayableHttp.
        if(ście.isIn("https://api.soundcloud.com/tracks/"))
            return PlayableSoundCloud(ście.path)
        if(ście.isIn("mms:/") || ście.isIn("mmsh:/"))
            return PlayableMms(ście)
        if(ście.isIn("rtmp:/"))
            return PlayableRtmp(ście)
        return PlayableHttp(ście)
    }
}
