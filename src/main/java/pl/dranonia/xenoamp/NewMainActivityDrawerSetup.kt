/*
 * Sets up the navigation drawer. It gives the drawer a shadow on its start edge, a translucent
 * black scrim and a state listener. Then it finds each control by id and hands it to its own setup
 * object: the previous, play/pause and next buttons, the search field and icon, and four
 * sleep-timer buttons. Each setup object receives this object as its owner, and the search icon's
 * setup also gets the drawer.
 */
package pl.dranonia.xenoamp

import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import pl.dranonia.android.withView

class NewMainActivityDrawerSetup(val activity:NewMainActivity) : Function1<DrawerLayout,Unit> {

    override fun invoke(drawer:DrawerLayout) {
        drawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        // In ARGB, 0x22000000 is black with alpha 0x22, which is 34 of 255, or about 13% opacity.
        drawer.setScrimColor(0x22000000)
        drawer.addDrawerListener(DrawerStateListener())

        drawer.withView(R.id.prev, PrevButtonSetup(this))
        drawer.withView(R.id.playPause, PlayPauseButtonSetup(this))
        drawer.withView(R.id.next, NextButtonSetup(this))
        drawer.withView(R.id.drawerSearchText, SearchTextSetup(this))
        drawer.withView(R.id.drawerSearchIcon, SearchButtonSetup(this, drawer))
        drawer.withView(R.id.sleep10, SleepTimer10Setup(this))
        drawer.withView(R.id.sleep15, SleepTimer15Setup(this))
        drawer.withView(R.id.sleep30, SleepTimer30Setup(this))
        drawer.withView(R.id.sleep60, SleepTimer60Setup(this))
    }
}
