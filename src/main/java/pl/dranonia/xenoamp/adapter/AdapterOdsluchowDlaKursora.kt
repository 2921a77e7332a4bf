/*
 * Feeds a RecyclerView with one tile per track in a Realm cursor, showing each track's description
 * and an icon scaled by how often the track was played. The highest playCount in the cursor is
 * read once, at construction, and serves as the scale's denominator. Binding loads the entry's
 * data asynchronously, then hands the views to the activity's obtainer and keeps the returned
 * token in the holder.
 */
package pl.dranonia.xenoamp.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import co.metalab.asyncawait.async

import io.realm.RealmResults

import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.covers.ValidityToken
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.XenoEntry

class AdapterOdsluchowDlaKursora(val context:XenoPokazywaczActivity, val kursor: RealmResults<RTrack>) : RecyclerView.Adapter<AdapterOdsluchowDlaKursora.SheetViewHolder>() {
    /**
     * Set to 0 when the cursor is empty, because max then returns null; binding then uses a scale
     * of 1.
     */
    private var maxOdsłuchów:Int = 100

    init {
        val tmpvar = kursor.max("playCount")
        if (tmpvar == null)
            maxOdsłuchów = 0
        else
            maxOdsłuchów = tmpvar.toInt()
    }

    override fun onBindViewHolder(holder: SheetViewHolder, position: Int) {
        // Find track of this position
        val obecny = kursor.get(position)

        val aktualny = Entry(obecny!!.file) as Playable<*>

        async{
            // Get track's title and artist and basic stuff like tags
            await {aktualny.fullInit()}
            // The holder may have been rebound to another row while fullInit ran, and writing now
            // would show this track's data in it.
            if (holder.adapterPosition != position) return@async

            // Wstaw dane do UI
            val przeskaluj = if (maxOdsłuchów == 0) 1f else aktualny.playCount.toFloat() / maxOdsłuchów
            holder.token = context.obtainer.displayEntry(holder.token, aktualny as XenoEntry, holder.opis, null, null, null, holder.ikonka)
            holder.ikonka.scaleX = przeskaluj
            holder.ikonka.scaleY = przeskaluj
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SheetViewHolder {
        val inflated = LayoutInflater.from(parent.context).inflate(R.layout.kafelek, parent, false)
        return SheetViewHolder(inflated)
    }

    override fun getItemCount(): Int {
        return kursor.size
    }

    inner class SheetViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var ikonka: ImageView
        var opis: TextView
        var token: ValidityToken? = null

        init {
            opis = v.findViewById (R.id.druga)
            ikonka = v.findViewById(R.id.ikonka)
        }
    }
}
