/*
 * Builds small tagged MP3 and FLAC files with Nagrania, reads each one back through
 * XenoMetadataRetreiver and checks the parsed fields. The same text values go into both formats,
 * so the two readings can be compared.
 */
package pl.dranonia.xenoamp.xenotagger

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.io.XenoFile
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey

@RunWith(RobolectricTestRunner::class)
class XenoMetadataRetreiverTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Opens the file by its path and calls setMetadataSource before any field is read.
     */
    private fun czytaj(f: java.io.File) = XenoMetadataRetreiver(XenoFile(f.path)).apply { setMetadataSource() }

    /** An ID3-tagged MP3 and a Vorbis-commented FLAC give their fields through the fork API. */
    @Test
    fun mp3AndFlacTagsAreRead() {
        val mp3 = czytaj(Nagrania.mp3(tmp.newFile("a.mp3"), mapOf(FieldKey.TITLE to listOf("Tytuł"), FieldKey.ARTIST to listOf("Ala", "Ola"),
                FieldKey.ALBUM to listOf("Płyta"), FieldKey.TRACK to listOf("7"))))
        assertEquals(listOf("Tytuł", "Płyta", 7, listOf("Ala", "Ola")), listOf(mp3.title, mp3.album, mp3.track, mp3.artists))
        // 28 frames of 1152 samples at 32 kHz last 36 ms each, so 28 × 36 = 1008 ms; the 30 ms
        // tolerance is under one frame.
        assertEquals(1008.0, mp3.duration.toDouble(), 30.0)

        val flac = czytaj(Nagrania.flac(tmp.newFile("b.flac"), mapOf(FieldKey.TITLE to listOf("Flak"), FieldKey.ARTIST to listOf("Ewa"),
                FieldKey.ALBUM to listOf("Druga"), FieldKey.TRACK to listOf("3"))))
        // 88200 samples at 44100 Hz give exactly 2000 ms, so no tolerance is used here.
        assertEquals(listOf("Flak", "Druga", 3, listOf("Ewa"), 2000), listOf(flac.title, flac.album, flac.track, flac.artists, flac.duration))
    }

    /** Values kept as text in the tags: a full date, numbers with totals, a 0..255 rating, gains with unit and sign. */
    @Test
    fun textFormsOfNumbersAreParsed() {
        val gainy = mapOf("REPLAYGAIN_TRACK_GAIN" to "-6.50 dB", "REPLAYGAIN_ALBUM_GAIN" to "+1.25 dB")
        val tagi = mapOf(FieldKey.TITLE to listOf("x"), FieldKey.YEAR to listOf("2003-05-01"), FieldKey.TRACK to listOf("4"),
                FieldKey.TRACK_TOTAL to listOf("12"), FieldKey.DISC_NO to listOf("2"), FieldKey.DISC_TOTAL to listOf("3"), FieldKey.RATING to listOf("51"))
        for (m in listOf(czytaj(Nagrania.mp3(tmp.newFile("c.mp3"), tagi, własne = gainy)), czytaj(Nagrania.flac(tmp.newFile("c.flac"), tagi, gainy)))) {
            assertEquals(listOf(2003, 4, 2), listOf(m.year, m.track, m.discNo))
            // The stored rating 51 maps to 51 / 255 = 0.2, and "-6.50 dB" and "+1.25 dB" lose
            // their unit and sign to become -6.5 and 1.25.
            assertEquals(listOf(0.2f, -6.5f, 1.25f), listOf(m.rating, m.trackGain, m.albumGain))
        }
    }
}
