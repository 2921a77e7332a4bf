package pl.dranonia.xenoamp

import android.content.Intent
import android.net.Uri
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.dranonia.io.FSSpotify
import pl.dranonia.net.WebStandIn
import pl.dranonia.xenoamp.xenoservice.Granie
import pl.dranonia.xenoamp.xenoservice.XenoAmpService

@RunWith(RobolectricTestRunner::class)
class SpotifyAlbumIntentTest {
    @After fun po() = Granie.sprzątnij()

    // a spotify://album/<id> link puts the album's tracks in the queue and plays the first; the id keeps its case
    @Test
    fun linkAlbumuSpotifyGraAlbum() {
        // These are the expected queue paths: the Spotify entry prefix followed by ?t1 and ?t2, in
        // album order.
        val t = listOf("t1", "t2").map { "${FSSpotify.FSDIR_SPOTIFY_TENTRY}?$it" }
        // Only the album path with the id in its exact case gets the two-track album, and every
        // other request gets a single track, so a case-changed id would not fill the queue with t1
        // and t2.
        WebStandIn("api.spotify.com") { ex ->
            WebStandIn.reply(ex, if (ex.requestURI.path == "/v1/albums/4aawyAB9vmqN3uQ7FjRGTy") """{"id":"4aawyAB9vmqN3uQ7FjRGTy","name":"Płyta","tracks":{"items":[{"id":"t1","name":"Jeden"},{"id":"t2","name":"Dwa"}]}}"""
                else """{"id":"t1","name":"Jeden"}""")
        }.use {
            Granie.przygotuj()
            Biblioteka.zalogowany()
            Granie.uruchom(Intent(Intent.ACTION_VIEW, Uri.parse("spotify://album/4aawyAB9vmqN3uQ7FjRGTy")))
            val serwis = Host.service(XenoAmpService::class.java).get()
            Granie.czekaj { XenoAmp.enginowa.map { it.path } == t && serwis.pierwszyMp.playable?.path == t[0] && serwis.pierwszyMp.player?.isSpot == true }
        }
    }
}
