package pl.dranonia.xenoamp

import android.content.DialogInterface
import android.view.View
import android.widget.TextView

import com.orhanobut.logger.Logger

import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.structures.Entry

class RenameClickListener(val view: View) : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int)
	{
		val editor: TextView = view.findViewById(R.id.cont) as TextView
		val cont = editor.text.toString()
		try {
			// The location is read before and after rename so PlaylistIndex can replace the old
			// entry with the new one (taken once: after rename's flush activePlaylist is a new list).
			val lista = PlaylistIndex.activePlaylist
			val old = Entry(lista.location)
			lista.rename(cont)
			val new = Entry(lista.location)
			PlaylistIndex.rename(old, new)
		}
		catch (e: Exception) {
			// Failures are only logged; the dialog still closes.
			Logger.e(e, "Problem with rename")
		}
	}
}
