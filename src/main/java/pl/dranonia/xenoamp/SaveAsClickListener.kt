package pl.dranonia.xenoamp

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import com.orhanobut.logger.Logger

import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry

class SaveAsClickListener(val view: View) : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int)
	{
		val editor: TextView = view.findViewById(R.id.cont) as TextView
		val cont = editor.text.toString()
		try {
			// Renames the active playlist, then registers its new location unless the index
			// already holds it.
			PlaylistIndex.activePlaylist.rename(cont)
			val p = Entry(PlaylistIndex.activePlaylist.location)
			PlaylistIndex.addIfNew(p)
		}
		catch (e: Exception) {
			Logger.e(e, "Problem with save as")
		}
	}
}
