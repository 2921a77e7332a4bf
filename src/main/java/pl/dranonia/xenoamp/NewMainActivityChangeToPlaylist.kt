/*
 * Moves a ViewPager to the page of the playlist named at construction and records that playlist as
 * the active path in PlaylistIndex. IllegalStateException and NullPointerException are only
 * logged.
 */
package pl.dranonia.xenoamp

import android.support.v4.view.ViewPager
import com.orhanobut.logger.Logger
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.InternalContainerEntry

internal class NewMainActivityChangeToPlaylist(val name: String) : Function1<ViewPager, Unit> {
    override fun invoke(pager:ViewPager) {
        try {
            val entry = InternalContainerEntry(name)
            // The page is switched before activePath is set. If find or the pager throws,
            // activePath keeps its old value.
            pager.currentItem = PlaylistIndex.find(entry)
            PlaylistIndex.activePath = entry
        } catch(e:IllegalStateException) {
            Logger.d("Zonk w newPlaylistFragment - : Fragement no longer exists for key", e)
        } catch(e: NullPointerException) {
            Logger.d("Problem we fragment menadżerze prz set adapter dla NewPlaylistFragment")
        }
    }
}
