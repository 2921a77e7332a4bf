/*
 * When the sliding panel's state becomes EXPANDED or COLLAPSED, posts the matching tutorial event,
 * SZUFLAOTW or SZUFLAZAMK. It does this only while the tutorial is on, and other states post
 * nothing.
 */
package pl.dranonia.xenoamp

import android.view.View

import com.sothree.slidinguppanel.SlidingUpPanelLayout

import de.greenrobot.event.EventBus

import pl.dranonia.xenoamp.event.EventTriggeraTutoriala

class PanelStateListener: SlidingUpPanelLayout.SimplePanelSlideListener()
{
	override fun onPanelStateChanged(panel: View?, previousState: SlidingUpPanelLayout.PanelState?, newState: SlidingUpPanelLayout.PanelState?)
	{
		super.onPanelStateChanged(panel, previousState, newState)
		if(newState == SlidingUpPanelLayout.PanelState.EXPANDED)
		{
			if(XenoAmp.tutorialOn()) EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.SZUFLAOTW))
		}
		else
			if(newState == SlidingUpPanelLayout.PanelState.COLLAPSED)
			{
				if(XenoAmp.tutorialOn()) EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.SZUFLAZAMK))
			}
	}
}
