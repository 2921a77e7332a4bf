package pl.dranonia.io

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class XenoFileNomediaTest {
    @get:Rule val tmp = TemporaryFolder()

    // .nomedia rules: an excluded folder hides everything below it; including a folder removes .nomedia from it and
    // every ancestor; excluding a file excludes its folder
    @Test
    fun nomediaWGóręIWDółDrzewa() {
        val c = File(tmp.root, "a/b/c").apply { mkdirs() }
        val plik = File(c, "x.mp3").apply { writeText("") }

        XenoFile(File(tmp.root, "a").path).setScanned(false)
        assertTrue(File(tmp.root, "a/.nomedia").exists())
        assertFalse(XenoFile(c.path).isScanned)
        assertFalse(XenoFile(plik.path).isScanned)

        XenoFile(c.path).setScanned(true)
        assertFalse(File(tmp.root, "a/.nomedia").exists())
        assertTrue(XenoFile(plik.path).isScanned)

        XenoFile(plik.path).setScanned(false)
        assertTrue(File(c, ".nomedia").exists())
        assertFalse(XenoFile(c.path).isScanned)
    }
}
