package pl.dranonia.xenoamp

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import pl.dranonia.android.find
import pl.dranonia.xenoamp.model.SideMenuAdapter

/** The user's finger on the launched app: its side menu, rows of its lists, bounded waits. */
object Palec {
    fun uruchom(): NewMainActivity {
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        val a = Robolectric.buildActivity(NewMainActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, NewMainActivity::class.java)).setup().get()
        Host.run(300)
        return a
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

    fun sprzątnij() {
        Host.services.values.forEach { it.destroy() }
        Host.services.clear()
    }
}
