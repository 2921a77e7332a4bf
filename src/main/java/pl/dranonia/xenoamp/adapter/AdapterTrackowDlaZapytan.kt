/*
 * Lists tracks from a Realm query as playable rows in result order. Each row shows its entry,
 * coloured when the active playlist holds it, with a fixed play icon. Each of the three tap
 * targets builds a throwaway playlist from every track's path in the results. It hands that
 * playlist and the tapped entry to the shared click handlers, so playback covers the whole query
 * result.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

import io.realm.RealmResults

import pl.dranonia.animation.Animatory
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.helper.xenoOnIkonkaClick
import pl.dranonia.xenoamp.helper.xenoOnItemClick
import pl.dranonia.xenoamp.helper.xenoOnTrojkatClick
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlaylistAnonymous

class AdapterTrackowDlaZapytan(val context:XenoPokazywaczActivity,val cursor:RealmResults<RTrack>):RecyclerView.Adapter<PlaylistItemAdapterViewHolder>() {


    override fun onBindViewHolder(holder: PlaylistItemAdapterViewHolder, position: Int) {



        val wiersz = cursor.get(position)

        // The track at a bound position is asserted non-null. The entry shown and passed as the
        // tapped item is built from its file field.
        val aktualny = Entry(wiersz!!.file)



        // The holder's old token is passed in and replaced by the returned one. Null fills the
        // description slot.
        holder.token = context.obtainer.displayEntry(holder.token,aktualny,holder.tytul,holder.album,holder.trzecia,null,holder.ikonka)

        // The colour is fixed at bind time and changes only when the row is bound again.
        XenoUtility.setColors(context,holder.cały,PlaylistIndex.activePlaylistContains(aktualny))

        holder.akcja.setImageResource(R.mipmap.av_play_over_video)

        holder.contents.setOnClickListener { v->
            val playlista = PlaylistAnonymous()
            // The playlist is built from the results as they are at tap time, one entry per track
            // path, in query order.
            cursor.forEach { playlista.add(Entry(it.path)) }
            xenoOnItemClick(v,playlista,aktualny)
        }

        holder.trójkąt.setOnClickListener { v->
            val playlista = PlaylistAnonymous()
            cursor.forEach { playlista.add(Entry(it.path)) }
            xenoOnTrojkatClick(v,playlista,aktualny,context)
        }

        holder.ikonka.setOnClickListener {
            val playlista = PlaylistAnonymous()
            cursor.forEach { playlista.add(Entry(it.path)) }
            xenoOnIkonkaClick(playlista,aktualny)
        }

        Animatory.animujRządekPlaylisty(holder.cały)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemAdapterViewHolder {

        val view = LayoutInflater.from(parent.context).inflate(R.layout.directory_row,parent,false)

        return PlaylistItemAdapterViewHolder(view)
    }

    override fun getItemCount(): Int {
        // The row count follows the live size of the query results.
        return cursor.size
    }
}
