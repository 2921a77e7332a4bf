package pl.dranonia.xenoamp

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import com.orhanobut.logger.Logger

import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playlist

class SaveAsClickListener(val view: View) : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int)
	{
		val editor: TextView = view.findViewById(R.id.cont) as TextView
		val cont = editor.text.toString()
		try {
			// Writes the active playlist's entries under the new name in place of any list of that
			// name (the original stays as it was), then registers the new location unless the index
			// already holds it. The entries are taken first, as the name may be the original's own.
			val wpisy = PlaylistIndex.activePlaylist.toList()
			val kopia = Playlist(cont)
			kopia.clear()
			kopia.addAll(wpisy)
			val p = Entry(kopia.location)
			PlaylistIndex.addIfNew(p)
		}
		catch (e: Exception) {
			Logger.e(e, "Problem with save as")
		}
	}
}
