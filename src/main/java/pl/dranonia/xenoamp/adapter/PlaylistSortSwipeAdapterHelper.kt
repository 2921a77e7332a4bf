/*
 * Lets a touch callback report drag moves and swipe dismissals by position.
 */
package pl.dranonia.xenoamp.adapter

interface PlaylistSortSwipeAdapterHelper {
    fun onItemMove(fromPosition: Int, toPosition: Int)
    fun onItemDismiss(position: Int)
}
