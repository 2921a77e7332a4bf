/*
 * Starts NewMainActivity once under Robolectric from an intent described by system properties and
 * lets the app run for a set time. It then prints what is on screen: the started activity, the
 * permissions Host recorded, the added fragment tree, every visible text, the dialogs still
 * showing and the XenoAmpService state. Uncaught exceptions from any thread are collected during
 * the run, and the first is rethrown after the report, so the report is printed even when the run
 * fails. With start.png set, the window is also drawn into a PNG.
 */
package pl.dranonia.xenoamp

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v4.media.MediaMetadataCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import pl.dranonia.xenoamp.xenoservice.XenoAmpService
import java.io.File
import java.io.FileOutputStream

/**
 * The README's start command: the host's part of `am start` under Robolectric. Not a test (surefire runs
 * it only when asked by name). System properties: start.action, start.data, start.extras (k=v,k=v),
 * start.storage (a folder copied onto external storage first), start.grant (the user allows storage permission),
 * start.seconds (how long the app runs, default 5), start.png (where the window's picture goes).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi", shadows = [HostPermissions::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val failures = ArrayList<Throwable>()
        // Adds under the list's lock because the handler may run on any failing thread; each trace
        // is also printed as it happens.
        Thread.setDefaultUncaughtExceptionHandler { t, e -> synchronized(failures) { failures.add(e) }; System.err.println("uncaught in ${t.name}:"); e.printStackTrace() }
        val app = RuntimeEnvironment.getApplication()
        // The copy overwrites files already on external storage (overwrite is true).
        System.getProperty("start.storage")?.let { File(it).copyRecursively(Environment.getExternalStorageDirectory(), true) }
        Host.grant = System.getProperty("start.grant") == "true"
        val intent = Intent(System.getProperty("start.action") ?: Intent.ACTION_MAIN).setClass(app, NewMainActivity::class.java)
        // A plain launch gets the launcher category, as a home-screen start carries.
        if (intent.action == Intent.ACTION_MAIN) intent.addCategory(Intent.CATEGORY_LAUNCHER)
        System.getProperty("start.data")?.let { intent.data = Uri.parse(it) }
        // start.extras=a=1,b,c=x=y adds a → "1" and c → "x=y": items without '=' are dropped, only
        // the first '=' splits key from value, and every extra is a string.
        System.getProperty("start.extras")?.split(',')?.filter { '=' in it }?.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(600000, 0) } // the device's decoder: any source plays (10 min)
        Host.prepare()
        val activity = Robolectric.buildActivity(NewMainActivity::class.java, intent).setup().get()
        // Seconds may be fractional: "2.5" becomes 2500 ms.
        Host.run((System.getProperty("start.seconds") ?: "5").toDouble().times(1000).toLong())
        show(activity)
        System.getProperty("start.png")?.let { png(activity, File(it)) }
        // Rethrowing only the first failure fails the run after the report; the others were
        // already printed by the handler.
        synchronized(failures) { failures.firstOrNull()?.let { throw it } }
    }

    private fun show(a: FragmentActivity) {
        // Reads the next activity started through the application, if any, to show what the main
        // activity launched.
        val top = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        println("== activity: ${a.javaClass.name}" + (top?.let { " (then started: ${it.component?.className ?: it.action})" } ?: ""))
        fun fragments(fs: List<Fragment>, indent: String) {
            fs.filter { it.isAdded }.forEach {
                // A fragment added without a container has id 0, which has no resource entry name,
                // so it prints as "-".
                println("$indent${it.javaClass.name} in ${it.id.let { id -> if (id == 0) "-" else a.resources.getResourceEntryName(id) }}${if (it.isHidden) " (hidden)" else ""}")
                fragments(it.childFragmentManager.fragments, "$indent  ")
            }
        }
        println("== permissions asked: ${Host.asked.joinToString()}" + if (Host.grant) " (storage allowed)" else "")
        println("== fragments:")
        fragments(a.supportFragmentManager.fragments, "  ")
        println("== texts:")
        texts(a.window.decorView)
        println("== dialogs:")
        // Each dialog still showing is listed and followed by its own visible texts.
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d: Dialog -> println("  ${d.javaClass.name}"); texts(d.window!!.decorView) }
        // Host.services is keyed by class name; null means the service was never created.
        val s = Host.services[XenoAmpService::class.java.name]?.get() as XenoAmpService?
        println("== service: " + if (s == null) "XenoAmpService not created" else "XenoAmpService state=${s.playbackState?.state} track=${s.metadata?.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)}")
    }

    private fun texts(v: View) {
        // A view that is not shown ends the walk for its whole subtree.
        if (!v.isShown) return
        // Line breaks are flattened, so each text stays on one output line.
        if (v is TextView && v.text.isNotBlank()) println("  ${v.text.toString().replace('\n', ' ')}")
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i))
    }

    private fun png(a: FragmentActivity, f: File) {
        val root = a.window.decorView
        // Before layout the decor view can measure 0, and createBitmap rejects zero sizes, so each
        // side is at least 1 pixel.
        val b = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        // Creates missing parent folders, so a start.png path into a new folder still works.
        f.absoluteFile.parentFile?.mkdirs()
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== picture: ${f.absolutePath} (${b.width}x${b.height})")
    }
}
