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
			// Writes the active playlist's entries under the new name (the original stays as it
			// was), then registers the new location unless the index already holds it.
			val kopia = Playlist(cont)
			kopia.addAll(PlaylistIndex.activePlaylist)
			val p = Entry(kopia.location)
			PlaylistIndex.addIfNew(p)
		}
		catch (e: Exception) {
			Logger.e(e, "Problem with save as")
		}
	}
}
