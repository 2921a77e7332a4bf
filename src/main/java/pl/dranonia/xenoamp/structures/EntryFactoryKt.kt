/*
 * Returns the cached entry while its soft reference holds, else builds and caches one.
 */
@file:JvmName("EntryFactoryKt")

package pl.dranonia.xenoamp.structures

import pl.dranonia.io.XenoFile

fun Entry(ście: XenoFile): XenoEntry {
    return EntryFactory.entryCache.get(ście.path)?.get() ?: EntryFactory.chooseAndCache(ście)
}

fun Entry(ście: String): XenoEntry {
    return Entry(XenoFile(ście))
}
