/*
 * Builds entries for files and caches them by path as soft references, so they can be dropped
 * under memory pressure and rebuilt later.
 */
package pl.dranonia.xenoamp.structures

import java.lang.ref.SoftReference
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp

object EntryFactory {

    val stretchLoading: XenoEntryDummy = XenoEntryDummy(XenoAmp.context.getString(R.string.stretchLoading))

    internal val entryCache = hashMapOf<String, SoftReference<XenoEntry>>()


    /**
     * The filesystem found for the path makes the entry. If there is none, or it yields null, an
     * Unknown FS dummy is used, and the result replaces any cached entry.
     */
    internal fun chooseAndCache(ście: XenoFile): XenoEntry {
        var lzeEntry = XenoFile.znajdźFS(ście)?.entry(ście)
        if(lzeEntry == null)
            lzeEntry = XenoEntryDummy("Unknown FS", ście.path)

        entryCache[ście.path] = SoftReference(lzeEntry)
        return lzeEntry
    }
}
