/*
 * Fills read-only tag properties from one audio file: setMetadataSource() reads the file, takes
 * its length from the audio header, then copies each tag field through three helpers that clean
 * lists, whole numbers and gains. A file without a tag keeps every tag property at its default.
 */
package pl.dranonia.xenoamp.xenotagger

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import pl.dranonia.io.XenoFile

/**
 * Reads a file's tags through jaudiotagger. The properties stay empty until setMetadataSource() runs.
 */
class XenoMetadataRetreiver(val plik: XenoFile) {

	var lyrics = ""; private set
	var title = ""; private set
	var sTitle = ""; private set
	var album = ""; private set
	var sAlbum = ""; private set
	var artists: List<String> = listOf(); private set
	var albumArtists: List<String> = listOf(); private set
	var genres: List<String> = listOf(); private set
	var artistMbId = ""; private set
	var albumArtistMbId = ""; private set
	var albumMbId = ""; private set
	var mbId = ""; private set
	var year = 0; private set
	var track = 0; private set
	var discNo = 0; private set
	/** Milliseconds. */
	var duration = 0; private set
	/** 0..1 (ID3 POPM 0..255 scaled). */
	var rating = 0f; private set
	var trackGain = 0f; private set
	var albumGain = 0f; private set

	fun setMetadataSource() {
		val audioFile = AudioFileIO.read(plik)
		// Set before the tag check, so untagged files still get a length; 3.2505 seconds gives
		// 3250.
		duration = (audioFile.audioHeader.preciseTrackLength * 1000).toInt()
		val tag: Tag = audioFile.tag ?: return
		lyrics = tag.getFirst(FieldKey.LYRICS)
		title = tag.getFirst(FieldKey.TITLE)
		sTitle = tag.getFirst(FieldKey.TITLE_SORT)
		album = tag.getFirst(FieldKey.ALBUM)
		sAlbum = tag.getFirst(FieldKey.ALBUM_SORT)
		artists = niepuste(tag.getAll(FieldKey.ARTIST))
		albumArtists = niepuste(tag.getAll(FieldKey.ALBUM_ARTIST))
		genres = niepuste(tag.getAll(FieldKey.GENRE))
		artistMbId = tag.getFirst(FieldKey.MUSICBRAINZ_ARTISTID)
		albumArtistMbId = tag.getFirst(FieldKey.MUSICBRAINZ_RELEASEARTISTID)
		albumMbId = tag.getFirst(FieldKey.MUSICBRAINZ_RELEASEID)
		mbId = tag.getFirst(FieldKey.MUSICBRAINZ_TRACK_ID)
		// Only the first four characters are parsed, so a longer date string still yields its
		// leading year.
		year = liczba(tag.getFirst(FieldKey.YEAR).take(4))
		// "3/12" keeps the part before the slash and gives 3; an empty field gives 0.
		track = liczba(tag.getFirst(FieldKey.TRACK).substringBefore('/'))
		discNo = liczba(tag.getFirst(FieldKey.DISC_NO).substringBefore('/'))
		// A stored 128 gives about 0.502.
		rating = liczba(tag.getFirst(FieldKey.RATING)) / 255f
		trackGain = wzmocnienie(tag.getFirst("REPLAYGAIN_TRACK_GAIN"))
		albumGain = wzmocnienie(tag.getFirst("REPLAYGAIN_ALBUM_GAIN"))
	}

	/**
	 * Drops blank entries, so an empty field adds nothing to the list.
	 */
	private fun niepuste(l: List<String>) = l.filter { it.isNotBlank() }

	/**
	 * Any text that is not a whole number after trimming, including "", gives 0.
	 */
	private fun liczba(s: String) = s.trim().toIntOrNull() ?: 0

	// "-6.50 dB" gives -6.5
	private fun wzmocnienie(s: String) = s.replace("dB", "", true).trim().toFloatOrNull() ?: 0f
}
