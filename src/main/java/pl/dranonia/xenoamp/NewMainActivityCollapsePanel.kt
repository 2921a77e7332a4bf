/*
 * Collapses a sliding-up panel only when it is fully expanded. Any other panel state is left as it
 * is.
 */
package pl.dranonia.xenoamp

import com.sothree.slidinguppanel.SlidingUpPanelLayout

internal object NewMainActivityCollapsePanel : Function1<SlidingUpPanelLayout,Unit> {
    override fun invoke(panel: SlidingUpPanelLayout) {
        if (panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
            panel.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
    }
}
