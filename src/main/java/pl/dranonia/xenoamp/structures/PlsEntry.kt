/*
 * Holds one playlist entry's counters, duration, title, extra text and file path.
 */
package pl.dranonia.xenoamp.structures

import pl.dranonia.io.XenoFile

class PlsEntry() {
    var currList: Int = 0
    var suppList: Int = 0
    var duration: Int = 0

    var title: String = ""
    var additional: String = ""

    var path = XenoFile()
}
