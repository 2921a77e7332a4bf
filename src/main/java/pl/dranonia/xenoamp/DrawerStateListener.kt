package pl.dranonia.xenoamp

import android.support.v4.widget.DrawerLayout
import android.view.View
import de.greenrobot.event.EventBus
import pl.dranonia.xenoamp.event.EventStanuBocznego
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala

/**
 * Posts EventStanuBocznego(true) on the default EventBus when the drawer finishes opening and
 * EventStanuBocznego(false) when it finishes closing. While XenoAmp.tutorialOn() is true it also
 * posts a tutorial trigger, LEWYOTWARTY or LEWYZAMKNIETY.
 */
class DrawerStateListener : DrawerLayout.DrawerListener {
    override fun onDrawerClosed(drawerView: View) {
        EventBus.getDefault().post(EventStanuBocznego(false));
        if(XenoAmp.tutorialOn()) {
            EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.LEWYZAMKNIETY));
        }
    }

    /**
     * Left empty, so dragging or settling the drawer posts nothing; only a finished open or close
     * does.
     */
    override fun onDrawerStateChanged(newState: Int) {
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
    }

    override fun onDrawerOpened(drawerView: View) {
        EventBus.getDefault().post(EventStanuBocznego(true));
        if(XenoAmp.tutorialOn()) {
            EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.LEWYOTWARTY));
        }
    }

}
