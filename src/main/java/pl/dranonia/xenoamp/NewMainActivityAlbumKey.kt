/*
 * Turns an entry into a string key by returning its firstLine() value.
 */
package pl.dranonia.xenoamp

import pl.dranonia.xenoamp.structures.XenoEntry

internal object NewMainActivityAlbumKey : Function1<XenoEntry,String> {
    override fun invoke(entry: XenoEntry): String {
        return entry.firstLine()
    }
}
