/*
 * Shows the entries of a PlaylistFiled in a Spinner: the closed spinner shows a drop_header row
 * and the open list shows drop_item rows, each with the entry's first line. On construction the
 * adapter passes itself to the index's registerAdapter, and notifyDataSetChanged tells every
 * registered observer to re-read the data. Both view methods fill the text at once, then refresh
 * it after fullInit finishes inside await, checking the view's tag so that a recycled row does not
 * take a late result.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.database.DataSetObservable
import android.database.DataSetObserver
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SpinnerAdapter
import android.widget.TextView
import co.metalab.asyncawait.async
import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class AdapterIndeksuDlaSpinnera(c: Context, val index: PlaylistFiled) : SpinnerAdapter {
    private val mDataSetObservable = DataSetObservable();

    internal var inflater: LayoutInflater;

    init {
        inflater = c.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater;
        index.registerAdapter(this);
    }

    override fun getDropDownView(position: Int, view: View?, parent: ViewGroup): View {
        val v = view ?: inflater.inflate(R.layout.drop_item, parent, false);
        v.withView<TextView>(R.id.text1) {
            setText(index[position].firstLine());
        };
        // Show the current text at once, then refresh it after a full init in the background
        val entry = index[position];
        // The tag records which entry this row shows now; if the spinner reuses the view for
        // another position before await returns, the tag changes and the check below drops the
        // late text.
        v.tag = entry;
        async {
            val text1 = v.findViewById(R.id.text1) as TextView?;
            val tekst = await {
                // The work inside await runs outside the async block's own flow, so fullInit does
                // not hold up the row that has already been returned.
                index[position].fullInit();
                index[position].firstLine();
            }
            // Reference identity (===), not equality, so only the very same entry object counts as
            // a match.
            if (v.tag === entry) text1?.setText(tekst);
        }
        return v;
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.registerObserver(observer);
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        mDataSetObservable.unregisterObserver(observer);
    }

    /**
     * Observers are only told about changes when this is called, so the spinner keeps its old
     * count and rows until then.
     */
    fun notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    override fun getCount(): Int {
        return index.size;
    }

    override fun getItem(position: Int): XenoEntry {
        return index [position];
    }

    /**
     * Ids are simply positions, so they change whenever the index changes, which fits hasStableIds
     * returning false.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong();
    }

    override fun getItemViewType(position: Int): Int {
        return 0;
    }

    /**
     * Both view methods use one view type, so the spinner may pass any recycled row of its own
     * list back in.
     */
    override fun getViewTypeCount(): Int {
        return 1;
    }

    override fun getView(position: Int, view: View?, parent: ViewGroup): View {
        val v = view ?: inflater.inflate(R.layout.drop_header, parent, false);
        v.withView<TextView>(R.id.text1) {
            setText(index[position].firstLine());
        };
        val entry = index[position];
        v.tag = entry;
        async {
            val text1 = v.findViewById(R.id.text1) as TextView?;
            val tekst = await {
                index[position].fullInit();
                index[position].firstLine();
            }
            if (v.tag === entry) text1?.setText(tekst);
        }

        return v;
    }

    override fun hasStableIds(): Boolean {
        return false;
    }

    override fun isEmpty(): Boolean {
        return index.size == 0;
    }
}
