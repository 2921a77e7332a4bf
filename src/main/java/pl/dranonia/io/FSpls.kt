/*
 * Reads PLS playlists line by line into a list of entries. getDir holds the latest File and Title
 * values, and each new File line flushes the previous pair through dajPls. The last pair is
 * flushed after the loop. dajPls resolves each file against the playlist's parent directory.
 */
package pl.dranonia.io

import com.orhanobut.logger.Logger
import java.io.BufferedReader
import java.io.DataInputStream
import java.io.IOException
import java.io.InputStreamReader
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.EnterableContainerPlaylist
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.XenoEntry

class FSpls : FSComponent() {
    override fun services(ścieżka: XenoFile) =
            ścieżka.extension.startsWith("pls")


    override fun entry(ście: XenoFile): XenoEntry = EnterableContainerPlaylist(ście)

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val items = NotifyingVector<XenoEntry>()
        try {
            BufferedReader(InputStreamReader(DataInputStream(XenoFileInputStream(d)))).use { br ->
                var strLine: String? = br.readLine()
                var file = ""
                var name = ""
                while (strLine != null) {
                    if (!XenoUtility.isEmpty(strLine.trim())) {
                        // Keys are matched case-insensitively on the trimmed line, and lines that
                        // start with the [playlist] header are skipped. Values are cut from the
                        // untrimmed line after its first "=".
                        if (strLine.trim().toLowerCase().indexOf("[playlist]") != 0) {
                            if (strLine.trim().toLowerCase().indexOf("file") == 0) {
                                // The name is reset after a flush, so a File entry with no Title
                                // of its own gets an empty name and not the previous one.
                                if (!XenoUtility.isEmpty(file)) {
                                    items.add(dajPls(d, name, file))
                                    name = ""
                                }
                                file = strLine.substring(strLine.indexOf("=") + 1)
                            } else if (strLine.trim().toLowerCase().indexOf("title") == 0) {
                                val nchar = strLine.indexOf("=")
                                val check = strLine.substring(nchar + 1).take(1)
                                if (check == "(") {
                                    // If the value opens with "(", everything through ")" and the
                                    // next character is dropped, so Title1=(3:05) Song gives
                                    // "Song". With no ")", indexOf gives -1 and the cut starts at
                                    // index 1, while minOf keeps the start within the line length.
                                    name = strLine.substring(minOf(strLine.indexOf(")") + 2, strLine.length))
                                } else {
                                    name = strLine.substring(strLine.indexOf("=") + 1)
                                }
                            }
                        }
                    }
                    strLine = br.readLine()
                }
                // the last entry has no following "file" line to flush it
                if (!XenoUtility.isEmpty(file)) {
                    items.add(dajPls(d, name, file))
                    file = ""
                }
            }
        } catch (e: IOException) {
            Logger.e(e, "Problem reading PLS")
        }
        return FSDirResult(items, true)
    }

    private fun dajPls(location: XenoFile, title: String, file: String): XenoEntry {
        val xp = Entry(location.parentFile.absolutize(XenoFile(file)))
        // Only playable entries take a title, once initialised (the title setter needs its track data).
        if (xp is Playable<*>) {
            xp.fullInit()
            xp.title = title
        }
        return xp
    }
}
