/*
 * Makes the image the drawer's search trigger. On click it reads the text of drawerSearchText, and
 * if XenoUtility.isEmpty rejects the text, nothing else happens.
 */
package pl.dranonia.xenoamp

import android.support.v4.widget.DrawerLayout
import android.widget.EditText
import android.widget.ImageView
import pl.dranonia.android.find
import pl.dranonia.xenoamp.helper.XenoUtility

class SearchButtonSetup(val setup: NewMainActivityDrawerSetup, val drawer: DrawerLayout) : Function1<ImageView, Unit> {
    override fun invoke(p1: ImageView) {
        p1.setOnClickListener {
            var searchT = setup.activity.find(R.id.drawerSearchText) as EditText?;
            val searchS = searchT?.getText().toString();
            if(!XenoUtility.isEmpty(searchS)) {
                // Closing the drawers and storing lastSearchString come before openSearchPage,
                // which gets the text and start argument 0.
                drawer.closeDrawers();
                XenoAmp.lastSearchString = searchS;
                setup.activity.openSearchPage(searchS, 0);
            }
        }
    }
}
