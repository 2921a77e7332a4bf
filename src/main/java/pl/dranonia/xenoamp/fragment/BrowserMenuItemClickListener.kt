/*
 * Handles taps on the file browser toolbar by switching on the menu item id and acting on the
 * fragment reached through the toolbar setup object. Sort items store the chosen order on the
 * fragment before sorting its list. Other items open tag editing, sharing, search, download, sync
 * or copy to the clipboard, and any id not matched falls through to the favourites list. The
 * method returns true for every handled id and false only for an id that is neither a known item
 * nor a favourite position.
 */
package pl.dranonia.xenoamp.fragment

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import com.orhanobut.logger.Logger
import pl.dranonia.android.getClipboardManager
import pl.dranonia.utility.setString
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry
import pl.dranonia.xenoamp.sync.DownloadScheduler
import pl.dranonia.xenoamp.xenoservice.XenoSyncService

internal class BrowserMenuItemClickListener(private val onwar: BrowserToolbarSetup, private val orgToolbar: Toolbar) : Toolbar.OnMenuItemClickListener
{
    override fun onMenuItemClick(item: MenuItem): Boolean
    {
        Logger.d("PlaylistFragment Mamy:" + item.itemId)
        // Stays true unless the id matches nothing; returning false tells the toolbar the click
        // was not consumed.
        var result = true


        when (item.itemId)
        {
            R.id.br_menu_toggle -> onwar.fragment.toggleSelection()
            R.id.br_menu_sort_random ->
            {
                // The order is stored on the fragment first, since the sort call reads it back
                // from there.
                onwar.fragment.kolejnosc = PlaylistFiled.SortType.RND
                onwar.fragment.lista.sort(onwar.fragment.kolejnosc)
            }
            R.id.br_menu_sort_trackno ->
            {
                onwar.fragment.kolejnosc = PlaylistFiled.SortType.TRACKNO
                onwar.fragment.lista.sort(onwar.fragment.kolejnosc)
            }
            R.id.br_menu_sort_title ->
            {
                onwar.fragment.kolejnosc = PlaylistFiled.SortType.TITLE
                onwar.fragment.lista.sort(onwar.fragment.kolejnosc)
            }
            R.id.br_menu_sort_artist ->
            {
                onwar.fragment.kolejnosc = PlaylistFiled.SortType.ARTIST
                onwar.fragment.lista.sort(onwar.fragment.kolejnosc)
            }
            R.id.br_menu_sort_album ->
            {
                onwar.fragment.kolejnosc = PlaylistFiled.SortType.ALBUM
                onwar.fragment.lista.sort(onwar.fragment.kolejnosc)
            }

            // Throws NullPointerException when the fragment has no activity.
            R.id.br_menu_search -> onwar.fragment.activity?.let { it.onSearchRequested() } ?: throw NullPointerException()
            R.id.br_menu_download -> DownloadScheduler.addDownload(onwar.fragment.lista.location.path)

            R.id.br_menu_addfav ->
            {
                try
                {
                    val favList = PlaylistFactory.getFavList()
                    // Wraps the current directory as an entry; after saving, the menu is rebuilt
                    // so the favourites submenu lists it. Any failure is only logged, and the
                    // click still counts as handled.
                    favList.addIfNew(Entry(onwar.fragment.lista.location))
                    favList.requestSave()
                            onwar.fragment.refreshMenu(orgToolbar.menu)
                }
                catch (ex: Exception)
                {
                    Logger.d("Problem adding fav:", ex)
                }

            }

            R.id.br_menu_smbadd -> onwar.fragment.showShareDialog()

            R.id.br_menu_tagedit ->
            {
                // multi false edits the tags of one item at the given path; the mtagedit branch
                // below sends true for the same path.
                var newargs = Bundle()
                newargs.putBoolean("multi", false)
                newargs.putString("path", onwar.fragment.lista.location.path)
                (onwar.fragment.activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", newargs, true)
            }

            R.id.br_menu_mtagedit ->
            {
                var newargs = Bundle()
                newargs.putBoolean("multi", true)
                newargs.putString("path", onwar.fragment.lista.location.path)
                (onwar.fragment.activity as NewMainActivity).newChangeToFragment("pl.dranonia.xenoamp.fragment.TagEditFragment", newargs, true)

            }

            R.id.br_menu_sync -> XenoSyncService.startSyncServiceWithActionPath(XenoSyncService.SCAN_INTENT_ACTION_BYTAG, onwar.fragment.lista.location.path, false)

            R.id.br_menu_copy ->
            {
                val playlist = PlaylistAnonymous()
                for (l in onwar.fragment.lista)
                {
                    // Each list element must be a XenoEntry, otherwise the cast throws; only
                    // entries also in the active playlist are copied, as M3U8 text.
                    l as XenoEntry
                    if (PlaylistIndex.activePlaylistContains(l)) playlist += l
                }
                orgToolbar.context.getClipboardManager().setString(playlist.asM3U8String())
            }

            else ->
            {
                // remaining ids are favourite entries, numbered from 1
                if (item.itemId > 0 &&
                        item.itemId <= PlaylistFactory.getFavList().size)
                {
                    // Favourite ids start at 1, so id 3 opens the entry at index 2; 0, negative
                    // ids and ids past the list size return false.
                    onwar.fragment.changeDir(PlaylistFactory.getFavList()[item.itemId - 1])
                }
                else
                    result = false
            }
        }
        return result
    }

}
