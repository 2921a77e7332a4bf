package pl.dranonia.io

import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.audio.exceptions.CannotReadException
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.net.WebStandIn

@RunWith(RobolectricTestRunner::class)
class XenoRandomAccessFileTest {
    @get:Rule val tmp = TemporaryFolder()

    // a file opened on a web address closes without an error
    @Test
    fun aFileOnTheWebCloses() {
        WebStandIn { WebStandIn.reply(it, "abc") }.use { sieć ->
            XenoRandomAccessFile(XenoFile("http://127.0.0.1:${sieć.port}/a.ape"), "r").close()
        }
    }

    // an APE file with no APE tag in it is refused as unreadable, the error its reader declares
    @Test(expected = CannotReadException::class)
    fun anApeFileWithoutItsTagIsUnreadable() {
        AudioFileIO.read(XenoFile(tmp.newFile("a.ape").apply { writeBytes(ByteArray(100)) }.path))
    }
}
