/*
 * Extends Adapter to a grid of rows and columns, where each row reports its own column count and
 * views.
 */
package pl.dranonia.xenoamp.adapter

import android.view.View
import android.view.ViewGroup
import android.widget.Adapter

interface InterfejsAdapteraMacierzowego: Adapter {
    fun getRowCount(): Int
    fun getColCount(row: Int): Int
    fun getItem(row: Int, col: Int): Any?
    override fun isEmpty(): Boolean
    fun getView(row: Int, col: Int, convertView: View?, parent: ViewGroup): View

}
