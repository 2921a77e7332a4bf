package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.structures.XenoEntry

/** Title selector for album search results. */
internal object AlbumSearchTitle : Function1<XenoEntry, String> {
    /**
     * Only the entry's first line serves as the album title.
     */
    override fun invoke(it: XenoEntry): String = it.firstLine()
}
