/*
 * Lays out a RecyclerView by getting the view for position 0, attaching it and measuring it with
 * its margins, then detaching it and scrapping every attached view back to the recycler. Vertical
 * scrolling always reports zero pixels consumed. The nested LayoutParams adds row and column
 * fields, and checkLayoutParams accepts only that nested type.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.util.AttributeSet
import android.view.ViewGroup

class XenoLayoutManager : RecyclerView.LayoutManager() {
	override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State?) {
		// With no items, existing views are only scrapped and nothing is measured, because
		// getViewForPosition(0) below needs at least one item.
		if (itemCount == 0) {
			detachAndScrapAttachedViews(recycler)
			return
		}
		val child = recycler.getViewForPosition(0)
		addView(child)
		measureChildWithMargins(child, 0, 0)
		detachAndScrapView(child, recycler)

		detachAndScrapAttachedViews(recycler)
	}

	override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams {
		return LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
	}

	override fun generateLayoutParams(c: Context, attrs: AttributeSet): RecyclerView.LayoutParams {
		return LayoutParams(c, attrs)
	}

	override fun generateLayoutParams(lp: ViewGroup.LayoutParams): RecyclerView.LayoutParams {
		return lp as RecyclerView.LayoutParams
	}

	override fun checkLayoutParams(lp: RecyclerView.LayoutParams?): Boolean {
		return lp is LayoutParams
	}

	override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler?, state: RecyclerView.State?): Int {
		return 0
	}

	class LayoutParams : RecyclerView.LayoutParams {
		var row: Int = 0
		var column: Int = 0

		constructor(c: Context, attrs: AttributeSet) : super(c, attrs)
		constructor(width: Int, height: Int) : super(width, height)
		constructor(source: ViewGroup.MarginLayoutParams) : super(source)
		constructor(source: ViewGroup.LayoutParams) : super(source)
		constructor(source: RecyclerView.LayoutParams) : super(source)
	}

}
