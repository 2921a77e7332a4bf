/*
 * Detaches any editor-action listener from the given EditText by setting it to null.
 */
package pl.dranonia.xenoamp

import android.widget.EditText

object ClearEditorListener : (EditText) -> Unit
{
	override fun invoke(ediTor: EditText)
	{
		ediTor.setOnEditorActionListener(null)
	}
}
