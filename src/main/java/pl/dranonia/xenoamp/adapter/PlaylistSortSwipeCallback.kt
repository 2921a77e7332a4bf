/*
 * Turns ItemTouchHelper gestures into PlaylistSortSwipeAdapterHelper calls: vertical drags become
 * onItemMove and horizontal swipes become onItemDismiss, both by adapter position. It also
 * animates the row while it moves and resets the view in clearView. Long-press drag and item-view
 * swipe are both disabled, so gestures must be started explicitly, for example with
 * ItemTouchHelper.startDrag.
 */
package pl.dranonia.xenoamp.adapter

import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

class PlaylistSortSwipeCallback(val mAdapter: PlaylistSortSwipeAdapterHelper) : ItemTouchHelper.Callback() {
    override fun getMovementFlags(recyclerView: RecyclerView?, viewHolder: RecyclerView.ViewHolder?): Int {
        // Dragging is allowed along UP/DOWN, and swiping along START/END.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        mAdapter.onItemMove(viewHolder.adapterPosition, target.adapterPosition)
        // Returning true tells ItemTouchHelper the move was applied, so dragging continues from
        // the new slot.
        return true
    }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        mAdapter.onItemDismiss(viewHolder.adapterPosition)
    }

    override fun onChildDrawOver(c: Canvas?, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState === ItemTouchHelper.ACTION_STATE_SWIPE) {
            val itemView = viewHolder.itemView
            // Fades and shrinks with swipe distance: at half the row width, alpha and scale are
            // 0.5, and at the full width they reach 0.
            val alpha = 1.0f - Math.abs(dX) / itemView.width.toFloat()
            itemView.setAlpha(alpha)
            itemView.setScaleX(alpha)
            itemView.setScaleY(alpha)
        } else if (actionState === ItemTouchHelper.ACTION_STATE_DRAG) {
            val itemView = viewHolder.itemView
            val height = itemView.height

            // Grows the row by up to about a sixth, peaking at half a row height of drag: dY =
            // height/2 gives sin(1.57) ≈ 1, so the scale is about 1.167. At one full height the
            // scale is back near 1.
            itemView.setScaleX(1 + Math.sin(Math.abs(dY) / height * 3.14).toFloat() / 6f)
            itemView.setScaleY(1 + Math.sin(Math.abs(dY) / height * 3.14).toFloat() / 6f)
            itemView.setTranslationY(dY)
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        super.clearView(recyclerView, viewHolder)
        val itemView = viewHolder.itemView
        // Undoes the swipe fade and the drag scaling so a recycled view starts at normal size.
        itemView.alpha = 1.0f
        itemView.scaleX = 1.0f
        itemView.scaleY = 1.0f
    }

    override fun isLongPressDragEnabled(): Boolean {
        return false
    }

    override fun isItemViewSwipeEnabled(): Boolean {
        return false
    }

}
