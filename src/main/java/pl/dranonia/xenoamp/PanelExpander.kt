/*
 * Stateless singleton, callable as a function, that expands a sliding-up panel.
 */
package pl.dranonia.xenoamp

import com.sothree.slidinguppanel.SlidingUpPanelLayout

object PanelExpander :(SlidingUpPanelLayout)->Unit{
    override operator fun invoke(layout:SlidingUpPanelLayout){
        // Only a collapsed panel changes; a panel in any other state, such as expanded or hidden,
        // is left unchanged.
        if(layout.panelState==SlidingUpPanelLayout.PanelState.COLLAPSED) {
            layout.panelState=SlidingUpPanelLayout.PanelState.EXPANDED
        }
    }
}
