/*
 * Lists playlists whose extension begins with "m3u". getDir creates a PlaylistFiled for the file
 * and fills it by parsing the file's stream, passing the file itself along.
 */
package pl.dranonia.io

import com.orhanobut.logger.Logger
import pl.dranonia.xenoamp.structures.EnterableContainerPlaylist
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class FSm3u : FSComponent() {
    override fun services(ścieżka: XenoFile): Boolean
                = ścieżka.extension.startsWith("m3u")

    override fun entry(ście: XenoFile): XenoEntry = EnterableContainerPlaylist(ście)

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val out = PlaylistFiled(d)

        // A missing file yields an emptied playlist with no read attempt.
        if (!out.location.exists) {
            out.clear()
        } else {
            try {
                XenoFileInputStream(d).use {
                    out.fromM3U8Stream(it, d)
                }
            } catch (e: Exception) {
                Logger.e(e, "Problem listing playlist from stream:")
            }
        }
        return FSDirResult(out, true)
    }
}
