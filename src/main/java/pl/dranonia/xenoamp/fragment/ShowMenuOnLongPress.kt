/*
 * Callback that shows the given circle menu through its pokażKoło method.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.xenowidget.XenoCircleMenu

internal object ShowMenuOnLongPress : (XenoCircleMenu) -> Unit {
    override fun invoke(koło: XenoCircleMenu) = koło.pokażKoło()
}
