package pl.dranonia.xenoamp

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The app as the launcher starts it (its controller, for pause and return), screens opened the way its menus open them, bounded waits. */
object Aplikacja {
    fun uruchom(): ActivityController<NewMainActivity> {
        Host.prepare()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(RuntimeEnvironment.getApplication(), NewMainActivity::class.java)
        val c = Robolectric.buildActivity(NewMainActivity::class.java, intent).setup()
        Host.run(300)
        return c
    }

    /** newChangeToFragment, as the side menu, browser and sheet menus call it; returns the fragment once it is shown. */
    fun <F : Fragment> otwórz(a: NewMainActivity, klasa: Class<F>, args: Bundle? = null): F {
        a.newChangeToFragment(klasa.name, args, true)
        czekaj { klasa.isInstance(a.supportFragmentManager.findFragmentById(R.id.fragmentContainer)) }
        return klasa.cast(a.supportFragmentManager.findFragmentById(R.id.fragmentContainer))
    }

    fun czekaj(ms: Long = 10000, warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + ms
        while (!warunek() && System.currentTimeMillis() < koniec) Host.run(50)
    }

    /** Ends the services the test's app started, as the system does when the process goes, so none outlives its test. */
    fun sprzątnij() {
        Host.endServices()
    }
}
