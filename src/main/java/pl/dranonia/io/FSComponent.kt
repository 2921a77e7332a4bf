/*
 * Base for path back ends: getDir lists a directory, services claims paths, entry builds one
 * entry; getDir(d) passes a null filter.
 */
package pl.dranonia.io

import pl.dranonia.xenoamp.structures.XenoEntry

abstract class FSComponent {

    abstract fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult

    fun getDir(d: XenoFile): FSDirResult {
        return getDir(d, null)
    }

    abstract fun services(ścieżka: XenoFile): Boolean

    abstract fun entry(ście: XenoFile): XenoEntry
}
