package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.structures.XenoEntry

/** Selects the album distance of a song search result. */
internal object SongAlbumDistance : Function1<Pair<XenoEntry, XenoAmpService.Levys>, Int> {
    /**
     * Key selector returning albDist of the Levys paired with the entry.
     */
    override fun invoke(it: Pair<XenoEntry, XenoAmpService.Levys>): Int = it.second.albDist
}
