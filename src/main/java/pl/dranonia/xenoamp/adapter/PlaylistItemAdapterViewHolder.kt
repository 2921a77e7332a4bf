/*
 * Caches the child views of one playlist row so a RecyclerView adapter can fill them without
 * repeated lookups. Each view is found once in the constructor by its resource id, so the row
 * layout must contain all of them with matching types, or the casts fail. gestureListener and
 * token start null for code outside this class to assign.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.covers.ValidityToken

class PlaylistItemAdapterViewHolder(v: View) : RecyclerView.ViewHolder(v) {
    internal var gestureListener: DragSwipeHelper? = null
    internal var contents: RelativeLayout = v.findViewById(R.id.contents) as RelativeLayout
    internal var tytul: TextView = v.findViewById(R.id.trackName) as TextView
    internal var album: TextView = v.findViewById(R.id.albumName) as TextView
    internal var ikonka: ImageView = v.findViewById(R.id.ikonka) as ImageView
    internal var opis: TextView = v.findViewById(R.id.description) as TextView
    internal var akcja: ImageView = v.findViewById(R.id.akcja) as ImageView
    internal var trójkąt: ImageView = v.findViewById(R.id.trojkat) as ImageView
    internal var trzecia: TextView = v.findViewById(R.id.trzecia) as TextView
    internal var cały: RelativeLayout = v.findViewById(R.id.calosc) as RelativeLayout
    internal var token: ValidityToken? = null
}
