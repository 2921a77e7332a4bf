/*
 * Represents an MMS stream with no model or tags: it plays its own path, shows its host with a
 * stream label in place of tag lines, and drops menu entries that need a file or tag data.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.KwerendaGraficzna

class PlayableMms(s: XenoFile): Playable<Any>(s)
{
	override var model: Any? = null

	/**
	 * Left empty because obtainModel never sets a model.
	 */
	override fun convertForeignToRealm()
	{
	}

	override val mediaPath: String
		get() = this.path

	override fun createXGQ(): KwerendaGraficzna
	{
		return  KwerendaGraficzna.forStream(this, XenoFile())
	}

	override fun description(): String
	{
		return ""
	}

	override fun dajTypBazy(): StorageType
	{
		// NONE storage type, as with the other stream types.
		return StorageType.NONE
	}

	override fun obtainModel()
	{
	}


	override fun secondLine(): String
	{
		return XenoAmp.s(R.string.stream)
	}
	override fun firstLine(): String
	{
		return this.host
	}

	override fun menuCorrector(menu: Menu)
	{
		super.menuCorrector(menu)

		// Removes the folder, tag edit and similar-track entries, plus artist, album and genre
		// search, after the base adjustments.
		menu.removeItem(R.id.showInFolder)
		menu.removeItem(R.id.trackTagEdit)
		menu.removeItem(R.id.findSimilar)
		menu.removeItem(R.id.menu_find_artist)
		menu.removeItem(R.id.menu_find_album)
		menu.removeItem(R.id.menu_find_genre)
	}
}
