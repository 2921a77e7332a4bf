/*
 * Binds entries of a PlaylistFiled to directory_row rows in a RecyclerView for
 * XenoPokazywaczActivity. The constructor registers the adapter with the list and splits the list
 * into two-letter sections, recording the position where each section starts. Binding a row sets
 * tap handlers on the row, the triangle and the icon. It then fills in the text, colours and
 * action icon through the activity's obtainer and starts the row animation.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import java.util.Vector

import pl.dranonia.animation.Animatory
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.helper.xenoOnIkonkaClick
import pl.dranonia.xenoamp.helper.xenoOnItemClick
import pl.dranonia.xenoamp.helper.xenoOnTrojkatClick
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class AdapterTrakowDlaPozostalych(val context: XenoPokazywaczActivity,
                                  rv: RecyclerView,
                                  private val lista: PlaylistFiled) : RecyclerView.Adapter<PlaylistItemAdapterViewHolder>() {

    internal var inflater: LayoutInflater?
    private val sekcje: Array<String>
    private val pozycje: Array<Int> // sekcja nr. 2 startuje od pozycji nr. 14
    /**
     * Walks the list once. A section starts whenever an entry's uppercased two-letter prefix
     * differs from the previous entry's, so a prefix that comes back later opens another section.
     * For first lines Abba, ABC and Beatles, the result is sections AB and BE at positions 0 and
     * 2.
     */
    init {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        lista.registerAdapter(this)
        val sekcje = Vector<String>()
        val pozycje = Vector<Int>()
        var id = 0
        var poprzednia: String =""
        for (w in lista) {
            val pierwszaLinia = w.firstLine()
            // Blank first lines, and first lines shorter than two characters, fall into the ??
            // section.
            val sekcja = if (pierwszaLinia.isNotBlank() && pierwszaLinia.length>=2) pierwszaLinia.substring(0,2).toUpperCase() else "??"
            if (sekcja!=poprzednia) {
                sekcje.add(sekcja)
                pozycje.add(id)
                poprzednia = sekcja
            }
            id++
        }
        this.sekcje = sekcje.toTypedArray()
        this.pozycje=pozycje.toTypedArray()
    }

    override fun getItemCount(): Int {
        return lista.extendedSize
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlaylistItemAdapterViewHolder {
        val rv_row = LayoutInflater.from(parent.context).inflate(R.layout.directory_row, parent, false)
        return PlaylistItemAdapterViewHolder(rv_row)
    }

    override fun onBindViewHolder(holder: PlaylistItemAdapterViewHolder, position: Int) {
        if (XenoAmp.hideCovers) holder.ikonka.visibility=View.GONE
        // The row's position is read when tapped, as rows above it may have gone since the bind.
        holder.contents.setOnClickListener { v -> lista.getOrNull(holder.adapterPosition)?.let { xenoOnItemClick(v,lista,it) } }
        holder.trójkąt.setOnClickListener { v -> lista.getOrNull(holder.adapterPosition)?.let { xenoOnTrojkatClick(v,lista,it,context) } }
        holder.ikonka.setOnClickListener { lista.getOrNull(holder.adapterPosition)?.let { xenoOnIkonkaClick(lista,it) } }

        val element = lista[position]
        with(context.obtainer) {
            with(holder) {
                // displayEntry receives the holder's current token, and its return value replaces
                // that token, so the holder keeps the token from its latest bind.
                token = displayEntry(token, element, tytul, album, trzecia, opis, ikonka)
             XenoUtility.setColors(context, cały, PlaylistIndex.activePlaylistContains(element))
                if (!XenoAmp.hideCovers) {
                    // The action icon is set only when covers are shown; entries with any other
                    // action get the play overlay.
                    if (element.action== XenoEntry.TrackActions.LOOPLIST) akcja.setImageResource(R.drawable.icon_looplist)
                     else if (element.action== XenoEntry.TrackActions.LOOPTRACK) akcja.setImageResource(R.drawable.icon_looptrack)
                     else if (element.action== XenoEntry.TrackActions.STOP) akcja.setImageResource(R.drawable.icon_breakplaylist)
                    else akcja.setImageResource(R.mipmap.av_play_over_video)
                }
                XenoUtility.setColors(context, cały, PlaylistIndex.activePlaylistContains(element))
                Animatory.animujRządekPlaylisty(cały)
            }
        }

    }

    /**
     * The id comes from the hash of the path, so two entries with the same path get the same id.
     */
    override fun getItemId(position: Int): Long {
     return lista[position].path.hashCode().toLong() }

    fun getItem(i: Int) = lista[i]
}
