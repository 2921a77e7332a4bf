package pl.dranonia.xenoamp.xenotagger

import pl.dranonia.shaded.jaudiotagger.audio.AudioFileIO
import pl.dranonia.shaded.jaudiotagger.tag.FieldKey
import pl.dranonia.shaded.jaudiotagger.tag.flac.FlacTag
import pl.dranonia.shaded.jaudiotagger.tag.id3.ID3v24Frame
import pl.dranonia.shaded.jaudiotagger.tag.id3.framebody.FrameBodyTXXX
import pl.dranonia.shaded.jaudiotagger.tag.images.ArtworkFactory
import java.io.File

/** Tiny tagged audio files for tests: silent MPEG frames or a FLAC header, tags written by the served jaudiotagger. */
object Nagrania {
    /** ~1 s of MPEG-1 layer III, 32 kbps, 32 kHz mono: 28 frames of 144 bytes (4 KB). */
    fun mp3(plik: File, tagi: Map<FieldKey, List<String>>, okładka: ByteArray? = null, własne: Map<String, String> = emptyMap()): File {
        val ramka = ByteArray(144).also { it[0] = 0xFF.toByte(); it[1] = 0xFB.toByte(); it[2] = 0x18; it[3] = 0xC0.toByte() }
        plik.outputStream().use { o -> repeat(28) { o.write(ramka) } }
        return otaguj(plik, tagi, okładka, własne)
    }

    /** FLAC with only STREAMINFO: 44100 Hz, mono, 16 bit, 88200 samples (2 s). */
    fun flac(plik: File, tagi: Map<FieldKey, List<String>>, własne: Map<String, String> = emptyMap()): File {
        val info = ByteArray(34)
        info[1] = 0x10; info[3] = 0x10 // min/max block size 4096
        // sample rate (20 bits) | channels-1 (3) | bits-1 (5) | total samples (36)
        val bity = (44100L shl 44) or (0L shl 41) or (15L shl 36) or 88200L
        for (i in 0 until 8) info[10 + i] = (bity ushr (56 - 8 * i)).toByte()
        plik.outputStream().use { o ->
            o.write("fLaC".toByteArray()); o.write(byteArrayOf(0x80.toByte(), 0, 0, 34)); o.write(info)
            o.write(ByteArray(64))
        }
        return otaguj(plik, tagi, null, własne)
    }

    /** własne: fields named by the format (TXXX descriptions in ID3, Vorbis comment names in FLAC). */
    private fun otaguj(plik: File, tagi: Map<FieldKey, List<String>>, okładka: ByteArray?, własne: Map<String, String>): File {
        val af = AudioFileIO.read(plik)
        val tag = af.tagOrCreateAndSetDefault
        tagi.forEach { (k, w) -> tag.setField(k, w[0]); w.drop(1).forEach { tag.addField(k, it) } }
        własne.forEach { (k, w) ->
            if (tag is FlacTag) tag.setField(k, w)
            else tag.addField(ID3v24Frame("TXXX").apply { body = FrameBodyTXXX(0, k, w) })
        }
        if (okładka != null) tag.setField(ArtworkFactory.getNew().apply { binaryData = okładka; mimeType = "image/png"; pictureType = 3 })
        af.commit()
        return plik
    }
}
