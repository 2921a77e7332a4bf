/*
 * Common base for non-playable entries built on a XenoFile path. It takes the four text lines from
 * NonplayableInterface's implementations and reports StorageType.NONE, so fullInit never saves it.
 * It also removes track-only actions from the item menu. obróbMenu handles syncIntoDB itself by
 * starting XenoSyncService's tag scan on this path, and hands any other item to XenoEntry.
 */
package pl.dranonia.xenoamp.structures

import android.content.Context
import android.view.Menu
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.xenoservice.XenoSyncService

abstract class XenoContainer<T>(s: XenoFile) : XenoEntry(s), EntryType.NonplayableInterface<T> {
    /**
     * The explicit super<...> call picks the interface implementation over XenoEntry's abstract
     * declaration.
     */
    override fun firstLine() = super<EntryType.NonplayableInterface>.firstLine()
    override fun secondLine() = super<EntryType.NonplayableInterface>.secondLine()
    override fun thirdLine() = super<EntryType.NonplayableInterface>.thirdLine()
    override fun description() = super<EntryType.NonplayableInterface>.description()

    override fun obróbMenu(parentList: PlaylistFiled, cx: Context, itemid: Int): Boolean {
        if (itemid == R.id.syncIntoDB) {
            XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, this.path, false)
            return true
        } else {
            return super.obróbMenu(parentList, cx, itemid)
        }
    }

    override fun dajTypBazy(): StorageType {
        return StorageType.NONE
    }

    override fun menuCorrector(menu: Menu) {
        menu.removeItem(R.id.menuDelete)
        menu.removeItem(R.id.menu_repeat_track)
        menu.removeItem(R.id.trackStop)

        menu.removeItem(R.id.trackTagEdit)
        menu.removeItem(R.id.findSimilar)

        menu.removeItem(R.id.trackStop)

        menu.removeItem(R.id.showInFolder)

        if (isIn("/"))
            menu.removeItem(R.id.playlistCache)

        menu.removeItem(R.id.menu_find_artist)
        menu.removeItem(R.id.menu_find_album)
        menu.removeItem(R.id.menu_find_genre)

        // trackNoMedia stays only when isIn matches "/" or "smb:".
        if (!(isIn("/") || isIn("smb:")))
            menu.removeItem(R.id.trackNoMedia)
    }

}
