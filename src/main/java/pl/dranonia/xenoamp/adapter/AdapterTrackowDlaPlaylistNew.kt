/*
 * Shows a stored playlist as a list the user can reorder and swipe. Construction registers the
 * adapter with the playlist and attaches an ItemTouchHelper, driven by PlaylistSortSwipeCallback,
 * to the given RecyclerView. Touches on a row's icon are forwarded to a DragSwipeHelper built
 * around that helper. A swipe removes the entry through onItemDismiss. A move reorders it through
 * onItemMove and posts the drag-and-drop tutorial event. Only the engine playlist's current entry
 * is highlighted.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import de.greenrobot.event.EventBus

import pl.dranonia.animation.Animatory
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.event.EventTriggeraTutoriala
import pl.dranonia.xenoamp.helper.xenoOnItemClick
import pl.dranonia.xenoamp.helper.xenoOnTrojkatClick
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.PlaylistaEnginowa
import pl.dranonia.xenoamp.structures.XenoEntry

class AdapterTrackowDlaPlaylistNew(val context: XenoPokazywaczActivity, rv: RecyclerView,
                                   private val lista: PlaylistFiled) : RecyclerView.Adapter<PlaylistItemAdapterViewHolder>(), PlaylistSortSwipeAdapterHelper {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemAdapterViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.directory_row, parent, false)

        return PlaylistItemAdapterViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlaylistItemAdapterViewHolder, position: Int) {

        if (XenoAmp.hideCovers)
            holder.ikonka.visibility = View.GONE

        // A fresh helper is made on every bind, so a recycled holder always drags its current row.
        holder.gestureListener = DragSwipeHelper(touchHelper, holder)

        // The position is read when tapped rather than at bind time, because moves and swipes
        // shift rows. NO_POSITION, meaning the row is being removed or re-laid out, is skipped.
        holder.contents.setOnClickListener { v ->
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION)
                xenoOnItemClick(v, lista, lista.get(pos))
        }
        // The row's position is read when tapped. If it is no longer in the list, the tap is
        // ignored.
        holder.trójkąt.setOnClickListener { v ->
            try {
                xenoOnTrojkatClick(v, lista, lista.get(holder.adapterPosition),context)
            } catch (e: IndexOutOfBoundsException){}
        }



        val aktualny = lista.get(position)


        // Cleared before display so a recycled row does not keep showing the previous entry's
        // cover.
        holder.ikonka.setImageBitmap(null)

        // Returns false when no helper is set, which leaves the touch unconsumed.
        holder.ikonka.setOnTouchListener { _, event ->
            holder.gestureListener?.onEvent(event) ?: false
        }

        holder.token = context.obtainer.displayEntry(holder.token, aktualny, holder.tytul, holder.album, holder.trzecia, holder.opis,holder.ikonka)



        // Highlighted only for an engine playlist whose cursor equals this position. For example,
        // with a cursor of 3, only row 3 is coloured.
        XenoUtility.setColors(context, holder.cały,  lista is PlaylistaEnginowa && position == lista.cursor)

        // With covers hidden the action icon is not set at all. Otherwise LOOPLIST, LOOPTRACK and
        // STOP map to their drawables, and any other action clears the icon.
        if (!XenoAmp.hideCovers) {
            if (aktualny.action == XenoEntry.TrackActions.LOOPLIST)
                holder.akcja.setImageResource(R.drawable.icon_looplist)
            else if (aktualny.action == XenoEntry.TrackActions.LOOPTRACK)
                holder.akcja.setImageResource(R.drawable.icon_looptrack)
            else if (aktualny.action == XenoEntry.TrackActions.STOP)
                holder.akcja.setImageResource(R.drawable.icon_breakplaylist)
            else holder.akcja.setImageBitmap(null)
        }

        Animatory.animujRządekPlaylisty(holder.cały)
    }


    override fun getItemCount(): Int {
        return lista.size
    }

    override fun getItemId(position: Int): Long {
        // Ids come from the path hash, but init turns stable ids off, so RecyclerView does not
        // rely on them.
        return lista.get(position).path.hashCode().toLong()
    }

    override fun onItemDismiss(position: Int) {
        lista.remove(position)
    }

    override fun onItemMove(fromPosition: Int, toPosition: Int) {
        EventBus.getDefault().post(EventTriggeraTutoriala(EventTriggeraTutoriala.Typy.DNDWLIŚCIE))
        // The tutorial event is posted before the move, and again for each move call during one
        // drag.
        lista.move(fromPosition, toPosition)
    }

    private val touchHelper: ItemTouchHelper

    init {
        // The playlist keeps this adapter so it can refer back to it.
        lista.registerAdapter(this)
        // Stable ids stay off; duplicate paths in one playlist would give equal ids.
        setHasStableIds(false)
        val callback = PlaylistSortSwipeCallback(this)
        touchHelper = ItemTouchHelper(callback)
        // Attached here, before any bind, because onBindViewHolder passes touchHelper into each
        // row's DragSwipeHelper.
        touchHelper.attachToRecyclerView(rv);
    }


}
