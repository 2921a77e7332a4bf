/*
 * Walks the radio directory from a city to its station and plays that station, with a WebStandIn
 * server answering each API path. The chain runs from the city list to the stations filtered by
 * that city's id, then to the station's full record, whose streams field names a PLS, and on to
 * the stream that PLS names. przed switches the network on and po switches it off and ends the
 * services.
 */
package pl.dranonia.io

import com.sun.net.httpserver.HttpExchange
import de.greenrobot.event.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.util.DataSource
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.Host
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.structures.Playlist
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

@RunWith(RobolectricTestRunner::class)
class FSXenoRadioTest {
    @Before fun przed() {
        Host.endLeftovers()
        // Every data source the shadow player gets reports a duration of 600000 ms.
        ShadowMediaPlayer.setMediaInfoProvider { MediaInfo(600000, 0) }
        Host.network()
    }

    @After fun po() {
        Host.network(none = true)
        Host.endServices()
    }

    private fun odpowiedz(ex: HttpExchange, typ: String, treść: String) {
        ex.responseHeaders.set("Content-Type", typ)
        WebStandIn.reply(ex, treść)
    }

    @Test
    fun aStationFoundByCityPlaysTheStreamItsPlaylistNames() {
        WebStandIn("stations-api.example") { ex ->
            val q = ex.requestURI.query ?: ""
            // Only a station query holding the city id 5 from the /city answer gets the station;
            // the streams field holds a quoted list inside a string, not a JSON array.
            when (ex.requestURI.path) {
                "/api.php/city" -> odpowiedz(ex, "application/json", """{"city":[{"id":"5","city":"Kraków"}]}""")
                "/api.php/station" -> odpowiedz(ex, "application/json",
                    if ("filter=city,eq,5" in q) """{"station":[{"id":7,"name":"Radio Siódemka"}]}""" else """{"station":[]}""")
                "/api.php/full" -> odpowiedz(ex, "application/json",
                    """{"full":[{"id":7,"name":"Radio Siódemka","country":"PL","city":"Kraków","streams":"['http://stations-api.example/s/7.pls']"}]}""")
                "/s/7.pls" -> odpowiedz(ex, "audio/x-scpls", "[playlist]\nFile1=http://stations-api.example/na-zywo\nTitle1=Na żywo\n")
                "/na-zywo" -> odpowiedz(ex, "audio/mpeg", "ID3")
                else -> WebStandIn.reply(ex, "", 404)
            }
        }.use {
            val miasta = XenoFile(FSXenoRadio.FSDIR_RADIO_CITIES).newListFiles().list
            assertEquals(listOf("Kraków"), miasta.map { it.firstLine() })
            val stacje = XenoFile(miasta[0].path).newListFiles().list
            // Stations are addressed by their numeric id after "?".
            assertEquals(listOf(FSXenoRadio.FSDIR_RADIO_TENTRY + "?7"), stacje.map { it.path })

            val serwis = Host.service(XenoAmpService::class.java).get()
            // Waiting for a playback state means the service has one before the play request is
            // posted.
            Host.await { serwis.playbackState != null }
            // The whole city folder is handed over as the playlist, with the station as its first
            // entry.
            EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(Playlist(miasta[0]), true, 0))
            Host.await { serwis.pierwszyMp.player?.isPlaying == true }

            // The row shows the station's name, not the PLS title "Na żywo".
            assertEquals("Radio Siódemka", serwis.pierwszyMp.playable!!.firstLine())
            // The player must get the stream behind the PLS, not the PLS address.
            assertEquals(DataSource.toDataSource("http://stations-api.example/na-zywo"),
                (Shadow.extract(serwis.pierwszyMp.player!!.andMp!!) as ShadowMediaPlayer).dataSource)
        }
    }
}
