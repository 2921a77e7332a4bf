/*
 * Keeps app state in step with the main ViewPager. When a page is selected, the matching
 * PlaylistIndex entry becomes the active path. Then a tutorial trigger event is posted and the
 * toolbar spinner moves to the same position. Scroll callbacks are ignored.
 */
package pl.dranonia.xenoamp

import android.support.v4.view.ViewPager
import android.widget.Spinner
import com.orhanobut.logger.Logger
import de.greenrobot.event.EventBus
import pl.dranonia.android.find
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala

class NewMainActivityPageChangeListener(private val owner: PagerSetup) : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        //do nothing
    }

    override fun onPageSelected(position: Int) {
        // activePath is set outside the try. It is updated even if posting the event or looking up
        // the spinner throws IllegalStateException.
        PlaylistIndex.activePath = PlaylistIndex.get(position)
        Logger.d("[AIDF] zmina strony:" + position)
        try {
            EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.ZMIANAAKTYWNEJ))
            // The lookup is typed as nullable, so if no toolbar spinner exists, the selection step
            // is skipped.
            var spinner = owner.activity.find<Spinner?>(R.id.spinner_toolbar)
            spinner?.setSelection(position)
        } catch(e:IllegalStateException) {
            //ignore
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        //do nothing
    }
}
