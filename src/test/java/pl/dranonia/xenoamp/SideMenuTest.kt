/*
 * Walks the side menu by its English labels and waits, through Palec.czekaj, until the fragment
 * container holds the expected fragment type. Each check therefore passes only once the fragment
 * transaction has run.
 */
package pl.dranonia.xenoamp

import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.xenoamp.fragment.QueryFragment
import pl.dranonia.xenoamp.fragment.SheetFragment

@RunWith(RobolectricTestRunner::class)
class SideMenuTest {
    @After fun po() = Palec.sprzątnij()

    // the side menu's "Music" opens the library sheet, its "History" the flow/history queries
    @Test
    fun muzykaIHistoriaOtwierająSwojeEkrany() {
        val a = Palec.uruchom()
        Palec.menuBoczne(a, "Music")
        Palec.czekaj { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is SheetFragment }
        Palec.menuBoczne(a, "History")
        Palec.czekaj { a.supportFragmentManager.findFragmentById(R.id.fragmentContainer) is QueryFragment }
    }
}
