package pl.dranonia.xenoamp

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import de.greenrobot.event.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import pl.dranonia.android.find
import pl.dranonia.xenoamp.model.SideMenuAdapter
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

/** The user's finger on the launched app: its side menu, rows of its lists, bounded waits. */
object Palec {
    private var ekran: ActivityController<NewMainActivity>? = null

    fun uruchom(): NewMainActivity {
        odpięcieResztek()
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        ekran = Robolectric.buildActivity(NewMainActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, NewMainActivity::class.java)).setup()
        Host.run(300)
        czekaj { Host.service(XenoAmpService::class.java).get().playbackState != null }   // the service's autoplay request has settled
        return ekran!!.get()
    }

    fun czekaj(warunek: () -> Boolean) {
        val koniec = System.currentTimeMillis() + 20000
        while (!warunek()) {
            check(System.currentTimeMillis() < koniec) { "timed out" }
            Host.run(50)
        }
    }

    /** A tap on the side menu's row with this title. */
    fun menuBoczne(a: NewMainActivity, tytuł: String) {
        val rv = a.find<RecyclerView>(R.id.leftDrawerList)!!
        (rv.adapter as SideMenuAdapter).lista.first { it.label == tytuł }.onClick(rv)
        Host.run(300)
    }

    /** The row a list shows for its entry at [pozycja] (scrolled to, laid out). */
    fun wiersz(lista: RecyclerView, pozycja: Int): View {
        lista.scrollToPosition(pozycja)
        czekaj { lista.findViewHolderForAdapterPosition(pozycja) != null }
        return lista.findViewHolderForAdapterPosition(pozycja)!!.itemView
    }

    /** Closes the screen (as leaving the app) and ends the services. */
    fun sprzątnij() {
        ekran?.pause()?.stop()?.destroy()
        ekran = null
        Host.endServices()
    }

    /** Screens and services of earlier tests left on the app's event bus would answer this test's events too. */
    private fun odpięcieResztek() {
        val szyna = EventBus.getDefault()
        val pole = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }
        synchronized(szyna) { (pole.get(szyna) as Map<*, *>).keys.toList() }
                .filter { it is Activity || it is Service || it is Fragment }.forEach { szyna.unregister(it) }
    }
}
