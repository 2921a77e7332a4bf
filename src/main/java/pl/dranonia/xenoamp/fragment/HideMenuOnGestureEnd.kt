/*
 * Callback that hides the given circle menu through its ukryjKoło method.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.xenowidget.XenoCircleMenu

internal object HideMenuOnGestureEnd : (XenoCircleMenu) -> Unit {
    override fun invoke(koło: XenoCircleMenu) = koło.ukryjKoło()
}
