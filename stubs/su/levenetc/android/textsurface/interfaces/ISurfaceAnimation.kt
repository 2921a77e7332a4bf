// Stand-in for TextSurface (su.levenetc.android.textsurface, not served): what TextSurface.play runs.
package su.levenetc.android.textsurface.interfaces

import su.levenetc.android.textsurface.Text
import su.levenetc.android.textsurface.TextSurface

interface ISurfaceAnimation {
    val texts: List<Text>
    /** Puts the texts this animation shows into their hidden start state. */
    fun prepare(surface: TextSurface)
    fun start(surface: TextSurface, onEnd: () -> Unit)
}
