package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.structures.XenoEntry

/** Title selector for genre search results. */
internal object GenreSearchTitle : Function1<XenoEntry, String> {
    /**
     * Only the entry's first line serves as the genre title.
     */
    override fun invoke(it: XenoEntry): String = it.firstLine()
}
