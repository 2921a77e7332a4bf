/*
 * Sets the sliding panel's collapsed height to 24, passed as is with no density scaling.
 */
package pl.dranonia.xenoamp

import com.sothree.slidinguppanel.SlidingUpPanelLayout

internal object NewMainActivityPanelHeight : Function1<SlidingUpPanelLayout,Unit> {
    override fun invoke(panel: SlidingUpPanelLayout) {
        panel.setPanelHeight(24)
    }

}
