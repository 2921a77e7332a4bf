/*
 * Callback that plays the exit sequence built from the title, album and artist texts on whichever
 * TextSurface it is handed.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.helper.dajSekwencjęWyjścia
import su.levenetc.android.textsurface.Text
import su.levenetc.android.textsurface.TextSurface

internal class PlayExitAnimation(private val title: Text, private val album: Text, private val artist: Text) : (TextSurface) -> Unit {
    override fun invoke(it: TextSurface) = it.play(dajSekwencjęWyjścia(title, album, artist))
}
