/*
 * A dialog button listener that does nothing, so Cancel only closes the rename dialog.
 */
package pl.dranonia.xenoamp

import android.content.DialogInterface

object CancelRenameClickListener : DialogInterface.OnClickListener
{
	override fun onClick(dialog: DialogInterface?, which: Int) {}
}
