/*
 * Represents a track on a network share whose tags are read like a local file: obtainModel wraps
 * this file in XenoMetadataRetreiver, and convertForeignToRealm then turns its tags into
 * realmTrack only when a model exists. Playback differs, because mediaPath returns an http URL on
 * the loopback address rather than the share path.
 */
package pl.dranonia.xenoamp.structures

import org.jaudiotagger.audio.exceptions.CannotReadException
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException
import org.jaudiotagger.tag.TagException
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.xenotagger.XenoMetadataRetreiver
import java.net.URI
import java.net.URISyntaxException

class PlayableSamba(s: XenoFile): Playable<XenoMetadataRetreiver>(s)
{
	override var model: XenoMetadataRetreiver? = null

	@Throws(java.io.IOException::class, CannotReadException::class, InvalidAudioFrameException::class, ReadOnlyFileException::class, TagException::class)
	override fun convertForeignToRealm()
	{
		if (model != null)
		{
			// May throw the IO and tagger exceptions declared above, which reach the caller.
			realmTrack = fromTagToRealm(model!!)
		}
	}

	override fun obtainModel()
	{
		model = XenoMetadataRetreiver(this as XenoFile)
	}

	override val mediaPath: String
		get()
		{
			var url = ""
			try
			{
				val uri = URI("http", null, "127.0.0.1", 41075, "/" + this.path, null, null)
				url = uri.toString()
			}
			catch (e: URISyntaxException)
			{
			}

			// Returns an empty string when the URI cannot be built.
			return url
		}

	override fun createXGQ(): KwerendaGraficzna
	{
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
