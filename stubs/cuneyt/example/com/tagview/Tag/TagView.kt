// Stand-in for the TagView sample library (cuneyt.example.com.tagview, not served): shows its tags
// as chips, wrapped over lines; tapping a chip's "✕" hands the tag and its position to the
// delete listener.
package cuneyt.example.com.tagview.Tag

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

class TagView(context: Context, attrs: AttributeSet?) : ViewGroup(context, attrs) {
    private val lista = ArrayList<Tag>()
    private var słuchacz: OnTagDeleteListener? = null
    private val odstęp = (4 * resources.displayMetrics.density).toInt()

    val tags: List<Tag>
        get() = ArrayList(lista)

    fun addTag(tag: Tag) {
        lista.add(tag)
        odrysuj()
    }

    fun remove(position: Int) {
        lista.removeAt(position)
        odrysuj()
    }

    fun removeAll() {
        lista.clear()
        odrysuj()
    }

    fun setOnTagDeleteListener(listener: OnTagDeleteListener) {
        słuchacz = listener
    }

    private fun odrysuj() {
        removeAllViews()
        lista.forEachIndexed { i, tag -> addView(chip(tag, i)) }
    }

    private fun chip(tag: Tag, position: Int): LinearLayout {
        val chip = LinearLayout(context)
        chip.setPadding(odstęp * 2, odstęp, odstęp * 2, odstęp)
        chip.background = GradientDrawable().apply {
            setColor(tag.layoutColor)
            cornerRadius = odstęp * 4f
        }
        chip.addView(TextView(context).apply {
            text = tag.value
            setTextColor(Color.WHITE)
        })
        // Every chip gets this delete mark in this stub, whose Tag has no deletable flag, unlike
        // the TagView library, which shows a tag's delete mark only when that tag is set
        // deletable.
        chip.addView(TextView(context).apply {
            text = "  ✕"
            setTextColor(Color.WHITE)
            setOnClickListener { słuchacz?.onTagDeleted(this@TagView, tag, position) }
        })
        return chip
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val szerokość = MeasureSpec.getSize(widthMeasureSpec)
        val bezGranic = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        var x = paddingLeft
        var y = paddingTop
        var wiersz = 0
        var najszerszy = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            c.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
            if (!bezGranic && x > paddingLeft && x + c.measuredWidth > szerokość - paddingRight) {
                x = paddingLeft
                y += wiersz + odstęp
                wiersz = 0
            }
            x += c.measuredWidth + odstęp
            najszerszy = maxOf(najszerszy, x)
            wiersz = maxOf(wiersz, c.measuredHeight)
        }
        setMeasuredDimension(resolveSize(najszerszy + paddingRight, widthMeasureSpec),
                resolveSize(y + wiersz + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        var y = paddingTop
        var wiersz = 0
        for (i in 0 until childCount) {
            val c = getChildAt(i)
            if (x > paddingLeft && x + c.measuredWidth > r - l - paddingRight) {
                x = paddingLeft
                y += wiersz + odstęp
                wiersz = 0
            }
            c.layout(x, y, x + c.measuredWidth, y + c.measuredHeight)
            x += c.measuredWidth + odstęp
            wiersz = maxOf(wiersz, c.measuredHeight)
        }
    }
}
