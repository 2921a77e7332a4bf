package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.structures.XenoEntry

/** Title selector for playlist search results. */
internal object PlaylistSearchTitle : Function1<XenoEntry, String> {
    /**
     * Only the entry's first line serves as the playlist title.
     */
    override fun invoke(it: XenoEntry): String = it.firstLine()
}
