/*
 * Handles back clicks in BrowserFragment by posting a BACKIUP tutorial event while the tutorial is
 * on, then popping the fragment back stack.
 */
package pl.dranonia.xenoamp.fragment

import android.view.View
import de.greenrobot.event.EventBus
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala

internal class BackClickListener(private val fragment: BrowserFragment) : View.OnClickListener {

    override fun onClick(v: View) {
        if (XenoAmp.tutorialOn()) {
            EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.BACKIUP))
        }
        try {
            // Only IllegalStateException is swallowed; a null activity still throws from the !!
            // operator.
            fragment.activity!!.supportFragmentManager.popBackStack()
        } catch (e: IllegalStateException) {

        }

    }
}
