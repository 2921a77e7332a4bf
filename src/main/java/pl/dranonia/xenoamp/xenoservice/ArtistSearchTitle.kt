package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.structures.XenoEntry

/** Title selector for artist search results. */
internal object ArtistSearchTitle : Function1<XenoEntry, String> {
    /**
     * Only the entry's first line serves as the artist title.
     */
    override fun invoke(it: XenoEntry): String = it.firstLine()
}
