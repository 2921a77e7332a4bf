/*
 * Handles toolbar menu taps for the playlist screen, acting mostly on
 * PlaylistIndex.activePlaylist: sorting, loop mode, downloads, playlist management dialogs and
 * clipboard copy and paste. Each tap first posts a tutorial event when the tutorial is on, then
 * dispatches on the item id. The rename and save-as items build the same text-entry dialog and
 * differ only in the OK listener, which reads the typed name from the dialog's view. Paste parses
 * clipboard text as M3U8 and appends it in a background task; with no text it falls back to a
 * single URI entry.
 */
package pl.dranonia.xenoamp

import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View

import com.orhanobut.logger.Logger

import de.greenrobot.event.EventBus

import java.io.ByteArrayInputStream
import java.io.IOException

import nl.komponents.kovenant.task

import pl.dranonia.android.getClipboardManager
import pl.dranonia.io.XenoFile
import pl.dranonia.utility.getString
import pl.dranonia.utility.getUri
import pl.dranonia.utility.setString
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.event.EventPodaniaOZapisPlaylisty
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.fragment.DialogFragmentDeletePlaylist
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.sync.DownloadScheduler

class MenuItemClickListener(val setup: ToolbarSetup) : Toolbar.OnMenuItemClickListener
{
	override fun onMenuItemClick(item: MenuItem): Boolean
	{
		val id = item.itemId
		// The tutorial event is posted for every tapped item, even ids that end up returning
		// false.
		if(XenoAmp.tutorialOn()) EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.PLAYLISTABWYBRANE))
		when(id)
		{
			R.id.menu_sort_none   ->
			{
				// Only the check mark changes; the list keeps its current order.
				item.isChecked = true
			}
			R.id.menu_sort_random ->
			{
				item.isChecked = true
				// Each sort item checks itself, then reorders the active playlist by its key.
				PlaylistIndex.activePlaylist.sort(PlaylistFiled.SortType.RND)
			}
			R.id.menu_sort_trackno ->
			{
				item.isChecked = true
				PlaylistIndex.activePlaylist.sort(PlaylistFiled.SortType.TRACKNO)
			}
			R.id.menu_sort_title  ->
			{
				item.isChecked = true
				PlaylistIndex.activePlaylist.sort(PlaylistFiled.SortType.TITLE)
			}
			R.id.menu_sort_artist ->
			{
				item.isChecked = true
				PlaylistIndex.activePlaylist.sort(PlaylistFiled.SortType.ARTIST)
			}
			R.id.menu_sort_album  ->
			{
				item.isChecked = true
				PlaylistIndex.activePlaylist.sort(PlaylistFiled.SortType.ALBUM)
			}
			R.id.menu_continue    ->
			{
				PlaylistIndex.activePlaylist.setContinue()
			}
			R.id.menu_loop_playlist ->
			{
				PlaylistIndex.activePlaylist.loopList()
			}
			R.id.menu_dont_loop ->
			{
				PlaylistIndex.activePlaylist.dontLoop()
			}
			R.id.menu_download    ->
			{
				// Every entry path of the active playlist is spread into the vararg and queued in
				// one call.
				DownloadScheduler.addDownload(*PlaylistIndex.activePlaylist.map { it.path }.toTypedArray())
			}
			R.id.playlistManNew ->
			{
				setup.activity.createNewPlaylist()
			}
			R.id.playlistManRename ->
			{
				val buol: AlertDialog.Builder = AlertDialog.Builder(setup.activity, R.style.AppCompatAlertDialogStyle)

				val inflater = LayoutInflater.from(ContextThemeWrapper(setup.activity, R.style.AppCompatAlertDialogStyle))
				// text_entry_dialog must hold the R.id.cont field that RenameClickListener reads
				// the new name from.
				val view: View = inflater.inflate(R.layout.text_entry_dialog, null)
				buol.setTitle(R.string.playlistRenameDialogTitle)
				buol.setView(view)
				buol.setPositiveButton(R.string.OK, RenameClickListener(view))
				buol.setNegativeButton(R.string.Cancel, CancelRenameClickListener)
				buol.show()
			}
			R.id.playlistManSave ->
			{
				val buol: AlertDialog.Builder = AlertDialog.Builder(setup.activity, R.style.AppCompatAlertDialogStyle)

				val inflater = LayoutInflater.from(ContextThemeWrapper(setup.activity, R.style.AppCompatAlertDialogStyle))
				val view: View = inflater.inflate(R.layout.text_entry_dialog, null)
				buol.setTitle(R.string.playlistRenameDialogTitle)
				buol.setView(view)
				// SaveAsClickListener copies the active list's entries under the typed name and
				// registers that location; the active list itself is left as it is.
				buol.setPositiveButton(R.string.OK, SaveAsClickListener(view))
				buol.setNegativeButton(R.string.Cancel, CancelSaveAsClickListener)
				buol.show()
			}
			R.id.playlistManDelete ->
			{
				// Deletion is handed to a dialog fragment, which receives the active playlist path
				// under the "path" argument key.
				val ddpl = DialogFragmentDeletePlaylist.newInstace()
				val bundle = Bundle()
				bundle.putString("path", PlaylistIndex.activePath.path)
				ddpl.arguments = bundle
				ddpl.show(setup.activity.supportFragmentManager, DialogFragmentDeletePlaylist.TAG)
			}
			R.id.playlistManClear ->
			{
				// The save is asked for here: clear() only marks the list, as requestSave refuses an empty one.
				val lista = PlaylistIndex.activePlaylist
				lista.clear()
				EventBus.getDefault().post(EventPodaniaOZapisPlaylisty(lista))
			}
			R.id.menu_copy       ->
			{
				val cman = setup.activity.getClipboardManager()
				// The whole active playlist is copied to the clipboard as M3U8 text.
				cman.setString(PlaylistIndex.activePlaylist.asM3U8String())
			}
			R.id.menu_paste      ->
			{
				val cman = setup.activity.getClipboardManager()
				val clip: String = cman.getString()
				val clipUri = cman.getUri()
				// Text takes priority: any non-blank string is treated as a playlist, and the URI
				// is read only when the text is blank.
				if(clip.isNotBlank())
				{
					// clipboard text is parsed as an M3U8 playlist
					val zClipa = PlaylistAnonymous().apply {
						ByteArrayInputStream(clip.toByteArray(Charsets.UTF_8)).use {
							// An IOException while parsing is swallowed, and the list is still
							// passed to the task.
							try{fromM3U8Stream(it, XenoFile())}
							catch(ioe: IOException)
							{}
						}
					}
					// Adding runs in a kovenant background task; its Boolean result is not read
					// here.
					task(body = AddClipboardPlaylistAction(zClipa))
				}
				else if(clipUri != Uri.EMPTY)
				{
					// A clipboard URI becomes a single entry whose path is the URI string.
					val clipEntry = Entry(clipUri.toString())
					Logger.d("Paste uri:" + clipUri + "---- entry:" + clipEntry.path)
					task(body = AddClipboardEntryAction(clipEntry))
				}
			}
			else ->
			{
				// Returning false leaves the click unconsumed; every handled id reaches return
				// true.
				return false;
			}
		}
		return true
	}
}
