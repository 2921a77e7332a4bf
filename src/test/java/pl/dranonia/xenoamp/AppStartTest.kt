/*
 * Checks a launcher start from end to end. The application object comes from the manifest, and the
 * activity is built and brought up by Robolectric. Host then runs the looper and delivers started
 * services for 300 ms, after which the fragment container must show a visible WPSFragment.
 */
package pl.dranonia.xenoamp

import android.content.Intent
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pl.dranonia.xenoamp.fragment.WPSFragment
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /** The launcher start: XenoAmp from the manifest, NewMainActivity on the now-playing screen, bound to the player service. */
    @Test
    fun startShowsNowPlayingAndBindsService() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is XenoAmp)
        Host.prepare()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, NewMainActivity::class.java)
        val a = Robolectric.buildActivity(NewMainActivity::class.java, intent).setup().get()
        Host.run(300)
        val f = a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        assertTrue("$f", f is WPSFragment && f.isVisible)
        // The activity's serwis must be the very instance Host created. That holds only if the
        // activity bound through the binder Host.prepare registered.
        assertSame(Host.service(XenoAmpService::class.java).get(), a.serwis)
    }
}
