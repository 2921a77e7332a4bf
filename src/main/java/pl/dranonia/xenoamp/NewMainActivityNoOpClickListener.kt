/*
 * A dialog click listener that ignores every button click.
 */
package pl.dranonia.xenoamp

import android.content.DialogInterface

internal object NewMainActivityNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(p0:DialogInterface?, p1:Int) {
        //do nothing
    }
}
