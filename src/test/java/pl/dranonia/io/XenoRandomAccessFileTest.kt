package pl.dranonia.io

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.net.WebStandIn

@RunWith(RobolectricTestRunner::class)
class XenoRandomAccessFileTest {
    // a file opened on a web address closes without an error
    @Test
    fun aFileOnTheWebCloses() {
        WebStandIn { WebStandIn.reply(it, "abc") }.use { sieć ->
            XenoRandomAccessFile(XenoFile("http://127.0.0.1:${sieć.port}/a.ape"), "r").close()
        }
    }
}
