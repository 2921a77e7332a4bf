package pl.dranonia.xenoamp.adapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.MotionEvent

import kotlin.math.abs

/**
 * Pomocnik ITH, który pozwala na jednoczesny drag oraz swipe handle. Handle nie aktywuje się od razu, tylko dopiero po przesunięciu w dowolnym kierunku
 * odpowiednio daleko, wtedy ustala się tryb pracy.
 */
class DragSwipeHelper constructor(private val tih: ItemTouchHelper, private val vh: RecyclerView.ViewHolder){
var touchdownX=0f
var touchdownY=0f


 fun onEvent(event: MotionEvent): Boolean {
        // These match MotionEvent.ACTION_MOVE and ACTION_DOWN.
        val ACTION_MOVE=2
        val ACTION_DOWN=0

        when (event.action) {
            ACTION_DOWN -> { touchdownX = event.x; touchdownY=event.y; return true }
            // Horizontal movement is checked first, so dx 25 swipes even if dy is larger. dx 15
            // with dy 12 starts a drag.
            ACTION_MOVE -> if (abs(event.x - touchdownX) > 20)
                                            tih.startSwipe(vh) // ustaw swipe
                                            else if (abs(event.y - touchdownY) > 10) { tih.startDrag(vh); }
                                            else
                                            return true
        }
        return false
 }
}
