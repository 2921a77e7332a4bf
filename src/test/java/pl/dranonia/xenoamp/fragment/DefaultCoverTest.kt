/*
 * Tests the default cover preference. Clicking it starts a pick intent, a chosen picture is
 * delivered back as the activity result, and the stored picture then serves as the cover for a key
 * with no cover of its own. ObrazZGalerii replaces Robolectric's MediaStore bitmap loader, so the
 * picked file's real pixels reach the app.
 */
package pl.dranonia.xenoamp.fragment

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import pl.dranonia.xenoamp.Preferences11
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.covers.Pokazywacz

/**
 * Native graphics give real bitmap encoding and decoding, so the scaled size and the colour can be
 * checked.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ObrazZGalerii::class])
class DefaultCoverTest {
    @get:Rule val tmp = TemporaryFolder()

    /** The picture picked from the gallery is scaled and becomes the cover of tracks that have none. */
    @Test
    fun pickedPictureBecomesDefaultCover() {
        // `setup()` runs the activity through create, start and resume, so its settings fragment
        // is attached.
        val a = Robolectric.buildActivity(Preferences11::class.java).setup().get()
        val f = a.supportFragmentManager.findFragmentById(R.id.content) as NewPrefsFragment
        f.findPreference("defCoverPref")!!.performClick()
        // Robolectric records the intent the click started for a result, instead of opening a
        // gallery.
        val wybór = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, wybór.intent.action)

        // A 60x40 blue PNG, landscape at 3:2.
        val obraz = tmp.newFile("pies.png").apply { outputStream().use {
            Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Answers that request with RESULT_OK and the file's URI, as a gallery would.
        shadowOf(a).receiveResult(wybór.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(obraz)))

        // The key has no cover file of its own, so the default cover is what comes back.
        val okładka = Pokazywacz.getBitmapOrDefaultCover(Pokazywacz.getIconPath("xeno!bez_okładki"))!!
        // 60:40 is 3:2, so with the longer side scaled to baseCoverSize the height is
        // baseCoverSize*2/3 in integer division.
        assertEquals(listOf(XenoAmp.baseCoverSize, XenoAmp.baseCoverSize * 2 / 3, Color.BLUE), listOf(okładka.width, okładka.height, okładka.getPixel(3, 3)))
    }
}

/** Android's own MediaStore.Images.Media.getBitmap, the picture the URI holds (Robolectric's gives a blank 100x100 one). */
@Implements(MediaStore.Images.Media::class)
class ObrazZGalerii {
    companion object {
        @JvmStatic @Implementation
        fun getBitmap(cr: ContentResolver, url: Uri): Bitmap? = cr.openInputStream(url)!!.use { BitmapFactory.decodeStream(it) }
    }
}
