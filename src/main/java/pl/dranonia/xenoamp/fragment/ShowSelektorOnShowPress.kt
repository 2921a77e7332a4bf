/*
 * Callback that shows the given selector widget by calling its pokażKoło method.
 */
package pl.dranonia.xenoamp.fragment

import pl.dranonia.xenoamp.xenowidget.XenoSelektorWidget

internal object ShowSelektorOnShowPress : (XenoSelektorWidget) -> Unit {
    override fun invoke(kolo: XenoSelektorWidget) = kolo.pokażKoło()
}
