/*
 * Backs a spinner with an AdapterIndeksuDlaSpinnera over PlaylistIndex. Its selections are wired
 * to move the ViewPager through NewMainActivityPagerSelectionListener.
 */
package pl.dranonia.xenoamp

import android.widget.Spinner
import pl.dranonia.xenoamp.adapter.AdapterIndeksuDlaSpinnera
import pl.dranonia.xenoamp.adapter.PlaylistIndex

internal class NewMainActivitySpinnerSetup(val activity: NewMainActivity) : Function1<Spinner,Unit> {

    override fun invoke(spinner: Spinner) {
        spinner.adapter = AdapterIndeksuDlaSpinnera(activity, PlaylistIndex)
        spinner.setOnItemSelectedListener(NewMainActivityPagerSelectionListener(this));
    }

}
