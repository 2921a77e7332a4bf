/*
 * Supplies a RecyclerView side menu from a mutable list of SideMenuItem. getItemViewType maps each
 * entry to a code: 0 for a plain item, 1 for a subheader, 2 for a divider. onCreateViewHolder
 * inflates the layout for that code, and onBindViewHolder fills the holder's icon, label and click
 * listener from the entry at that position.
 */
package pl.dranonia.xenoamp.model

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import pl.dranonia.xenoamp.R

class SideMenuAdapter(val lista: MutableList<SideMenuItem>) : RecyclerView.Adapter<SideMenuItem.Holder>() {
    override fun onBindViewHolder(holder: SideMenuItem.Holder, position: Int) {
        val lit = lista.get(position)
        // The first icon source present wins, checked as bitmap, then resource id, then drawable;
        // with none, the image is cleared so a recycled holder keeps no old icon.
        if (lit.iconBitmap != null) {
            holder.icon?.setImageBitmap(lit.iconBitmap)

        } else if (lit.iconRes != 0) {
            holder.icon?.setImageResource(lit.iconRes)
        } else if (lit.iconDrawable != null) {
            holder.icon?.setImageDrawable(lit.iconDrawable)
        } else {
            holder.icon?.setImageBitmap(null)
        }
        holder.label?.text = lit.label
        holder.cały.setOnClickListener(lit.onClick)

    }

    override fun getItemViewType(position: Int): Int {
        // Divider is tested first, so an entry flagged as both divider and subheader is shown as a
        // divider.
        return if (lista[position].divider) 2 else if (lista[position].subheader) 1 else 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): SideMenuItem.Holder {
        val myInflatedView = LayoutInflater.from(parent.context).inflate(when (type) {
            1 -> R.layout.navigation_list_subheader
            2 -> R.layout.navigation_list_separator
            else -> R.layout.navigation_list_item
        }, parent, false)


        return SideMenuItem.Holder(myInflatedView)
    }

    override fun getItemCount(): Int {
        return lista.size
    }
}
