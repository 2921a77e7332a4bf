package pl.dranonia.xenoamp

import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import pl.dranonia.android.withView

/**
 * Wires the drawer: shadow, scrim, listener, then one click handler per control found by id.
 */
internal class NewMainActivityDrawerSetup(val activity:NewMainActivity) : Function1<DrawerLayout,Unit> {

    override fun invoke(drawer:DrawerLayout) {
        drawer.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START)
        // ARGB with alpha 0x22 (34/255, about 13%) black, so the scrim only lightly dims the
        // content.
        drawer.setScrimColor(0x22000000)
        drawer.addDrawerListener(NewMainActivityDrawerListener())

        drawer.withView(R.id.prev, NewMainActivityDrawerPrev(activity))
        drawer.withView(R.id.playPause, NewMainActivityDrawerPlayPause(activity))
        drawer.withView(R.id.next, NewMainActivityDrawerNext(activity))
        drawer.withView(R.id.drawerSearchText, NewMainActivityDrawerSearchText(activity))
        // Unlike the others, the search icon handler also gets the drawer itself.
        drawer.withView(R.id.drawerSearchIcon, NewMainActivityDrawerSearchIcon(activity, drawer))
        drawer.withView(R.id.sleep10, NewMainActivitySleep10(activity))
        drawer.withView(R.id.sleep15, NewMainActivitySleep15(activity))
        drawer.withView(R.id.sleep30, NewMainActivitySleep30(activity))
        drawer.withView(R.id.sleep60, NewMainActivitySleep60(activity))
    }
}
