/*
 * A dialog button listener that does nothing, so Cancel only closes the save-as dialog.
 */
package pl.dranonia.xenoamp

import android.content.DialogInterface

object CancelSaveAsClickListener : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int) {}
}
