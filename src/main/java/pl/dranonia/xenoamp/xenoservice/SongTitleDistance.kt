package pl.dranonia.xenoamp.xenoservice

import pl.dranonia.xenoamp.structures.XenoEntry

/** Selects the title distance of a song search result. */
internal object SongTitleDistance : Function1<Pair<XenoEntry, XenoAmpService.Levys>, Int> {
    /**
     * Key selector returning titleDist of the Levys paired with the entry.
     */
    override fun invoke(it: Pair<XenoEntry, XenoAmpService.Levys>): Int = it.second.titleDist
}
