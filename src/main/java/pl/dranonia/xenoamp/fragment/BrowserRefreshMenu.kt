package pl.dranonia.xenoamp.fragment

import android.view.SubMenu
import co.metalab.asyncawait.AsyncController
import kotlin.jvm.internal.Ref
import pl.dranonia.xenoamp.structures.PlaylistFactory

/**
 * Each favourite takes the next id from i, so ids continue from the caller's starting value.
 */
internal suspend fun AsyncController.refreshFavMenu(podmenu: SubMenu, i: Ref.IntRef)
{
    for (entry in PlaylistFactory.getFavList())
    {
        val etykieta = await {
            // The entry is initialised before its first line is used as the label.
            entry.fullInit()
            entry.firstLine()
        }
        // the menu is changed on the main thread, where await resumes
        podmenu.add(0, i.element++, 0, etykieta)
    }

}
