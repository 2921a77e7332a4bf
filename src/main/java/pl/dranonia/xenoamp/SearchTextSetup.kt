/*
 * Prefills the field with XenoAmp.lastSearchString, puts the cursor after its last character and
 * sends editor actions to the activity.
 */
package pl.dranonia.xenoamp

import android.widget.EditText

class SearchTextSetup(val setup: NewMainActivityDrawerSetup) : Function1<EditText, Unit> {
    override fun invoke(p1: EditText) {
        p1.setText(XenoAmp.lastSearchString);
        p1.setSelection(XenoAmp.lastSearchString.length);
        p1.setOnEditorActionListener(setup.activity);

    }

}
