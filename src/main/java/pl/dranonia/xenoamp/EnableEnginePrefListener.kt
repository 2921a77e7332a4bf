/*
 * Any click on the attached view sets the app-wide XenoAmp.enginePref flag to true.
 */
package pl.dranonia.xenoamp

import android.view.View

object EnableEnginePrefListener : View.OnClickListener
{
	override fun onClick(v: View?){XenoAmp.enginePref = true}
}
