/*
 * Represents a track file on local storage whose metadata comes from XenoMetadataRetreiver.
 * obtainModel builds the retriever on this file, and convertForeignToRealm then turns its tags
 * into realmTrack, so obtainModel must run first. Without a model, realmTrack is left untouched.
 * The file plays from its own path and serves as its own cover art source.
 */
package pl.dranonia.xenoamp.structures

import android.view.Menu
import org.jaudiotagger.audio.exceptions.CannotReadException
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException
import org.jaudiotagger.tag.TagException
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.xenotagger.XenoMetadataRetreiver

class PlayableLocal(s: XenoFile): Playable<XenoMetadataRetreiver>(s)
{
	override var model: XenoMetadataRetreiver? = null

	@Throws(java.io.IOException::class, CannotReadException::class, InvalidAudioFrameException::class, ReadOnlyFileException::class, TagException::class)
	override fun convertForeignToRealm()
	{
		if (model != null)
		{
			// Reading tags can raise the IO and tagger exceptions declared above; they propagate
			// to the caller.
			realmTrack = fromTagToRealm(model!!)
		}
	}

	override fun obtainModel()
	{
		model = XenoMetadataRetreiver(this as XenoFile)
	}

	override val mediaPath: String
		get() = this.path

	override fun menuCorrector(menu: Menu)
	{
		super.menuCorrector(menu)
		// Only the playlist cache entry is removed; tag edit and show in folder stay available.
		menu.removeItem(R.id.playlistCache)
	}

		override fun createXGQ(): KwerendaGraficzna
		{
				// The cover query gets a fresh XenoFile built from this track, with all three
				// flags set to true.
				return KwerendaGraficzna.forPlayable(this, XenoFile(this as XenoFile), true, true, true)
		}

	override fun dajTypBazy(): StorageType
	{
		return StorageType.MAIN
	}

	override fun description(): String
	{
		return ""
	}
}
