/*
 * On click, sets XenoAmp.sleepPrefs to 10 and calls prepareSleepTimer on serwis if it is present.
 * Then it calls zamknijNawigację.
 */
package pl.dranonia.xenoamp

import android.widget.Button

class SleepTimer10Setup(val setup: NewMainActivityDrawerSetup) : Function1<Button, Unit> {
    override fun invoke(p1: Button) {
        p1.setOnClickListener {
            XenoAmp.sleepPrefs = 10;
            setup.activity.serwis?.prepareSleepTimer();
            setup.activity.zamknijNawigację();
        }
    }

}
