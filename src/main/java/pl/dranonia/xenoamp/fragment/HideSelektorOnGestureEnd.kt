/*
 * Callback that hides the given selector widget by calling its ukryjKoło method.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.xenowidget.XenoSelektorWidget

internal object HideSelektorOnGestureEnd : (XenoSelektorWidget) -> Unit {
    override fun invoke(kolo: XenoSelektorWidget) = kolo.ukryjKoło()
}
