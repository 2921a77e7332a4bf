/*
 * Shows the elements of any collection in a spinner-style widget. The closed view is inflated from
 * drop_header and each open row from drop_item. Both put the element's toString text into text1.
 * Both read the element through getItem.
 */
package pl.dranonia.xenoamp.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import pl.dranonia.android.withView
import pl.dranonia.xenoamp.R

class AdapterTablicMaterial<T>(val context: Context, val dane:Collection<T>):BaseAdapter() {

    val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    override fun getCount(): Int {
        return dane.size
    }

    override fun getView(index: Int, convertView: View?, parent: ViewGroup?): View? {
        var view = convertView
        // Only a null convertView is inflated. A recycled view is reused as is and has its text
        // overwritten.
        if (view == null)
            view = mInflater.inflate(R.layout.drop_header, parent, false)

        view.withView<TextView>(R.id.text1){ tv->
            tv.text=getItem(index)?.toString()?:""
        }
        return view
    }

    override fun getDropDownView(index: Int, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        if (view == null)
            view = mInflater.inflate(R.layout.drop_item, parent, false)

        view.withView<TextView>(R.id.text1){ tv->
            tv.text=getItem(index)?.toString()?:""
        }

        return view
    }

    override fun getItem(position: Int): Any? {
        // A position at or past the size gives null, which both views show as empty text.
        // elementAt follows the collection's iteration order.
        return if (position < count) dane.elementAt(position) else null
    }

    override fun getItemId(position: Int): Long {
        // The id is the position itself, so it does not stay with an element when the collection
        // changes.
        return position.toLong()
    }

}
