// Stand-in for TextSurface (su.levenetc.android.textsurface, not served): alignment and direction flags.
package su.levenetc.android.textsurface.contants

object Align {
    const val SURFACE_CENTER = 1
    const val TOP_OF = 2
    const val BOTTOM_OF = 4
    const val CENTER_OF = 8
}

object Direction {
    const val CLOCK = 1
}
