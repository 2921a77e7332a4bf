/*
 * Removes the album, artist and title texts from the fragment's textSurfejs surface when invoked,
 * and leaves any other texts on that surface in place.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import su.levenetc.android.textsurface.Text
import su.levenetc.android.textsurface.TextSurface

internal class ClearSurfaceTexts(private val album: Text, private val artist: Text, private val title: Text, private val fragment: WPSFragment) : () -> Unit {
    override fun invoke() {
        fragment.withView<TextSurface>(R.id.textSurfejs) {
            removeText(album)
            removeText(artist)
            removeText(title)
        }
    }
}
