/*
 * Shows album metadata candidates as list rows, one per entry of lista. That same vector backs the
 * ArrayAdapter and is read directly by getCount, getItem and getView.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ProgressBar
import android.widget.TextView
import java.util.Vector
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.model.AlbumMetadata

/**
* adapter służący do prezentowania releasestubow
*/
class AdapterReleaseStub
/**
* instantiates a new adapter releasestub
* @param c contekst
* @param lista lista
*/
(c: Context, internal var lista: Vector<AlbumMetadata>) : ArrayAdapter<AlbumMetadata>(c, R.layout.releasestub_row, lista) {
	// Format templates read from string resources in init. linia1 receives the country code, date
	// and labels, and linia2 receives the track count and formats, in that order.
	internal var linia1: String
	internal var linia2: String

	override fun getCount(): Int {
		return lista.size
	}

	override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
		var row = convertView

		// Inflates through the application context only when no recycled row is passed in. A
		// recycled row keeps its layout and only receives new values.
		if (row == null) {
			val inflater = XenoAmp.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
			row = inflater.inflate(R.layout.releasestub_row, parent, false)
		}

		val source = row!!.findViewById(R.id.source) as TextView
		val title = row.findViewById(R.id.title) as TextView
		val artist = row.findViewById(R.id.artist) as TextView
		val edition = row.findViewById(R.id.edition) as TextView
		val format = row.findViewById(R.id.format) as TextView
		val weight = row.findViewById(R.id.weight) as ProgressBar

		val rs = lista[position]

		title.text = rs.title
		artist.text = rs.artistName
		edition.text = String.format(linia1, rs.countryCode, rs.date, rs.labels)
		format.text = String.format(linia2, rs.trackCount, rs.formats)
		// likeness is written directly into the bar's progress.
		weight.progress = rs.likeness
		source.text = rs.source

		return row
	}

	override fun getItem(position: Int): AlbumMetadata {
		return lista[position]
	}

	init {
		linia1 = XenoAmp.s(R.string.recStubAdapterDesc1)
		linia2 = XenoAmp.s(R.string.recStubAdapterDesc2)
	}
}
