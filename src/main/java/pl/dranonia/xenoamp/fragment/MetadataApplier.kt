/*
 * Plays the entry sequence for the title, album and artist texts on the fragment's text surface,
 * then copies the track's star rating and duration from the metadata into the fragment.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v4.media.MediaMetadataCompat
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.helper.dajSekwencjęWejścia
import su.levenetc.android.textsurface.Text
import su.levenetc.android.textsurface.TextSurface

internal class MetadataApplier(private val titleSurface: Text, private val albumSurface: Text, private val artistSurface: Text, private val fragment: WPSFragment, private val albumN: String, private val artistN: String, private val tytułN: String, private val justShow: Boolean, private val meta: MediaMetadataCompat) : () -> Unit {
    override fun invoke() {
        fragment.withView<TextSurface>(R.id.textSurfejs) { play(dajSekwencjęWejścia(titleSurface, albumSurface, artistSurface)) }

        // Any exception while reading the rating, such as when none is present, sets the rating to
        // 0.
        fragment.aktualnyRating = try {
            val ratu = meta.getRating("android.media.metadata.RATING")
            ratu.starRating
        } catch (e: Exception) {
            0f
        }

        // A missing duration reads as 0, and the long is truncated to Int.
        fragment.currentDuration = meta.getLong("android.media.metadata.DURATION").toInt()
    }
}
