/*
 * Base for dialogs that may be suppressed: a boolean preference keyed by TAG plus _show, default
 * true, feeds condition. The companion helper shows a dialog only when its condition holds and no
 * fragment with its tag already exists.
 */
package pl.dranonia.xenoamp.fragment

import android.support.v7.app.AppCompatActivity
import android.support.v7.app.AppCompatDialogFragment
import pl.dranonia.utility.preference.Preference

abstract class ConditionalDialogFragment : AppCompatDialogFragment()
{
    open val TAG = "ConditionalDialog"
    var canBeShown: Boolean by Preference(TAG+"_show", true)

    open val condition: Boolean
        get() = canBeShown

    companion object
    {
        private inline fun <reified T : ConditionalDialogFragment> show(activity: AppCompatActivity)
        {
            val dialog = T::class.java.newInstance()
            if (dialog.condition && activity.supportFragmentManager.findFragmentByTag(dialog.TAG) == null)
            {
                dialog.show(activity.supportFragmentManager, dialog.TAG)
            }
        }

    }

}
