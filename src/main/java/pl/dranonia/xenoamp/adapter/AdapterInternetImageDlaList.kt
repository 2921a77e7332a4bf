/*
 * Feeds a list with internet cover candidates from a NotifyingVector, one row per cover with an
 * image, its description, its source and its size. Rows keep a ViewHolder in their tag, so
 * findViewById runs only when a row is first inflated. Images are handed to the activity's
 * obtainer through displayIcon, which takes the row's previous ValidityToken and returns a new one
 * that the holder keeps for the next time the row is reused.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.XenoPokazywaczActivity
import pl.dranonia.xenoamp.covers.InternetowaOkladka
import pl.dranonia.xenoamp.covers.KwerendaGraficzna
import pl.dranonia.xenoamp.covers.ValidityToken

class AdapterInternetImageDlaList : BaseAdapter {
    constructor(context: XenoPokazywaczActivity, listaOkładek: NotifyingVector<InternetowaOkladka>){
        this.context = context;
        this.listaOkładek = listaOkładek;
        inflater = context.getSystemService (Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
    }

    val context: XenoPokazywaczActivity;

    var listaOkładek: NotifyingVector<InternetowaOkladka>;
    internal var inflater: LayoutInflater? = null;
    internal var flip: Boolean = false;

    override fun getCount(): Int {
        return listaOkładek.size;
    }

    override fun getItem(position: Int): Any {
        return listaOkładek[position];
    }

    override fun getItemId(position: Int): Long {
        return position.toLong();
    }

    override fun getView(i: Int, first_view: View?, parent: ViewGroup): View? {
        val view: View?;
        val holder: ViewHolder;
        // A row is inflated only when there is no view to reuse; otherwise the holder saved in its
        // tag is reused.
        if (first_view == null) {
            view = inflater!!.inflate(R.layout.internetcover_adapter, parent, false);
            holder = ViewHolder();
            holder.ikonka = view!!.findViewById(R.id.okladka) as ImageView?;
            holder.opis = view.findViewById(R.id.opis) as TextView?;
            holder.źródło = view.findViewById(R.id.source) as TextView?;
            holder.rozdziałka = view.findViewById(R.id.resolution) as TextView?;
            view.tag = holder;
        } else {
            view = first_view;
            // This cast works only because every recycled view passed in was created above with a
            // ViewHolder tag.
            holder = view.tag as ViewHolder;
        }

        val intokladka: InternetowaOkladka =  listaOkładek[i] as InternetowaOkladka;
        // A new query is built on every bind, wrapping the cover for this position.
        val og = KwerendaGraficzna(intokladka);

        // Each field is checked for null, so a layout without one of these views skips that field
        // and still shows the others.
        if (holder.ikonka != null) {
            // The old token goes in and the returned one replaces it, so each later bind of this
            // row passes the token from the bind before.
            holder.token = context.obtainer.displayIcon(holder.token, holder.ikonka!!, og)
        }
        if (holder.opis != null) {
            holder.opis!!.text = intokladka.contentDescription;
        }
        if (holder.źródło != null) {
            holder.źródło!!.text = intokladka.source;
        }
        if (holder.rozdziałka != null) {
            // Height comes first: a cover 600 high and 800 wide shows "600 x 800".
            holder.rozdziałka!!.text = (intokladka.height.toString() + " x " + intokladka.width.toString());
        }

        return view;
    }

    /**
     * Every field can be null, because findViewById returns null for an id the layout lacks.
     */
    private class ViewHolder {
        internal var ikonka: ImageView? = null;
        internal var token: ValidityToken? = null;
        internal var rozdziałka: TextView? = null;
        internal var opis: TextView? = null;
        internal var źródło: TextView? = null;
    }
}
