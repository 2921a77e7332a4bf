/*
 * Loads the background for the service's current queue item into the tlo view, then builds a
 * Palette from that item's icon bitmap. Generation runs asynchronously, and its callback stores
 * the menu and pot colours on the fragment, repaints the menu and kolo widgets, and tints the
 * recent-tasks entry. The fragment's activity must be a XenoPokazywaczActivity, because its
 * obtainer is reached by a cast.
 */
package pl.dranonia.xenoamp.fragment

import android.app.ActivityManager
import android.graphics.Color
import android.os.Build
import android.support.v7.graphics.Palette
import android.widget.ImageView
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.xenowidget.XenoCircleMenu
import pl.dranonia.xenoamp.xenowidget.XenoSelektorWidget

internal class BackgroundPaletteTask(private val fragment: WPSFragment) : () -> Any? {

    override fun invoke(): Any? {
        // Without a service or a current queue item, nothing is loaded or recoloured.
        val que = fragment.serwis?.currentXGQ ?: return null

        fragment.withView<ImageView>(R.id.tlo) {
            (fragment.activity as XenoPokazywaczActivity).obtainer.displayBackground(null, this, que)
        }

        (fragment.activity as XenoPokazywaczActivity).obtainer.getBitmap(que.icon)?.let {
            // Returns the generation task, or Unit when an IllegalStateException is caught; the
            // null at the end is reached only when no icon bitmap is available.
            return try {
                Palette.from(it).generate { p: Palette ->
                    // text colour of the most populous swatch tints the selector background
                    val fg = if (p.swatches.isNotEmpty()) p.swatches.reduce { acc: Palette.Swatch, e: Palette.Swatch -> if (e.population > acc.population) e else acc }.bodyTextColor else Color.TRANSPARENT

                    // Each getter returns its argument when that swatch is absent, so the chain
                    // tries dark vibrant, then dark muted, then muted, then the fixed value.
                    fragment.menuBack = p.getDarkVibrantColor(p.getDarkMutedColor(p.getMutedColor(0xff31b6e7.toInt())))
                    fragment.menuText = p.getLightVibrantColor(p.getLightMutedColor(p.getVibrantColor(0xff000000.toInt())))
                    fragment.potStart = p.getDarkMutedColor(p.getDarkVibrantColor(0xff000000.toInt()))
                    fragment.potEnd = p.getLightMutedColor(p.getLightVibrantColor(0xff000000.toInt()))

                    fragment.withView<XenoCircleMenu>(R.id.menu) { changeColors(fragment.menuBack, fragment.menuText) }
                    fragment.withView<XenoSelektorWidget>(R.id.kolo) {
                        changePotColors(fragment.potStart, fragment.potEnd)
                        changeFaintBgColor(fg)
                    }

                    // The activity is checked again because this callback runs after generation,
                    // and a coloured TaskDescription needs API 21.
                    if (fragment.activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        val taskDesc = ActivityManager.TaskDescription(null, null, fragment.menuBack)
                        fragment.activity?.setTaskDescription(taskDesc)
                    }
                }
            } catch (e: IllegalStateException) {
                Unit
            }
        }

        return null
    }
}
