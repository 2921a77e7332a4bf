/*
 * Makes the given button call actionNext on the activity's serwis; clicks do nothing while serwis
 * is null.
 */
package pl.dranonia.xenoamp

import android.widget.ImageButton

class NextButtonSetup(val setup: NewMainActivityDrawerSetup) : Function1<ImageButton, Unit> {
    override fun invoke(p1: ImageButton) {
        p1.setOnClickListener {
            setup.activity.serwis?.actionNext();
        }
    }

}
