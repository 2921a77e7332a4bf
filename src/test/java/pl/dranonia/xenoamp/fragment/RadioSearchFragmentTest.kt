package pl.dranonia.xenoamp.fragment

import android.content.Intent
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.AutoCompleteTextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.NewMainActivity
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterTrakowDlaPozostalych

@RunWith(RobolectricTestRunner::class)
class RadioSearchFragmentTest {
    @After fun po() {
        Host.endServices()
    }

    @Test
    fun typingANameListsTheStationsOfThatName() {
        WebStandIn("stations-api.example") { ex ->
            val q = ex.requestURI.query ?: ""
            when {
                // A city request gets a one-city list. Full requests without the Jazz name filter,
                // and every other path, get an empty object.
                ex.requestURI.path == "/api.php/city" -> WebStandIn.reply(ex, """{"city":[{"id":"5","city":"Kraków"}]}""")
                // Only a full-listing request that filters by name on the whole word Jazz gets
                // stations. A request for a shorter prefix would still hit this path, and would be
                // counted below.
                ex.requestURI.path == "/api.php/full" && "filter=name,cs,Jazz" in q ->
                    WebStandIn.reply(ex, """{"full":[{"id":3,"name":"Jazz Radio","country":"PL"},{"id":4,"name":"Smooth Jazz"}]}""")
                else -> WebStandIn.reply(ex, "{}")
            }
        }.use { stoisko ->
            Host.endLeftovers()
            Host.prepare()
            // The intent's action and fragment-name extra make NewMainActivity show
            // RadioSearchFragment, which is then found under its class name as tag.
            val okno = Robolectric.buildActivity(NewMainActivity::class.java, Intent(XenoAmp.INTENT_ACTION_SHOW_FRAGMENT)
                .putExtra(XenoAmp.INTENT_EXTRA_FRAGMENT_NAME, RadioSearchFragment::class.java.name)).setup()
            // Idling lets the fragment transaction commit so that findFragmentByTag can find it.
            shadowOf(Looper.getMainLooper()).idle()
            val widok = (okno.get().supportFragmentManager.findFragmentByTag(RadioSearchFragment::class.java.name) as RadioSearchFragment).view!!

            val nazwa = widok.findViewById<AutoCompleteTextView>(R.id.name)
            for (i in 1..4) nazwa.setText("Jazz".take(i))   // typed key by key: one search after the pause
            val lista = widok.findViewById<RecyclerView>(R.id.radioListView)
            // Waits until the search has put an adapter on the result list.
            Host.await { lista.adapter != null }

            val wyniki = lista.adapter as AdapterTrakowDlaPozostalych
            // Station names are read as each item's first line, in the order the server sent them.
            assertEquals(listOf("Jazz Radio", "Smooth Jazz"), (0 until wyniki.itemCount).map { wyniki.getItem(it).firstLine() })
            // A count of one shows the four keystrokes led to a single search.
            assertEquals(1, stoisko.requests.count { it.path == "/api.php/full" })
            okno.pause().stop().destroy()
        }
    }
}
