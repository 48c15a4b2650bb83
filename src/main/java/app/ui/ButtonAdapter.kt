/*
 * Turns a list of string resource ids into button rows whose enabled state and background colour
 * all follow one shared flag. Callers add ids with addItem and set the flag with setEnabled. The
 * list calls getView to bind each row and reuses inflated rows through a ButtonViewHolder stored
 * in the view's tag.
 */
package app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import app.util.ViewUtils.companion as ViewUtils
import jp.norvemex.mb.datamigration.R
class ButtonAdapter internal constructor(private val context: Context) : BaseAdapter() {

    /**
     * Holds the row's label and background views so that reused rows skip findViewById.
     */
    data class ButtonViewHolder (val buttonText : TextView, val backGround : View)

    private val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    /**
     * Each entry is a string resource id, which getView passes to TextView.setText.
     */
    private val items = ArrayList<Int>()
    private var enabled = false

    private val textColor : Int =
        ViewUtils.getColorCompat(context.resources, R.color.listitem_header2_gray)
    private val disabledBackground : Int =
        ViewUtils.getColorCompat(context.resources, R.color.button_ripple_disabled)
    private val enabledBackground : Int =
        ViewUtils.getColorCompat(context.resources, R.color.button_ripple_normal)

    fun addItem(resId: Int) {
        items.add(resId)
    }

    fun clearItems() {
        items.clear()
    }

    override fun getItem(position: Int): Int {
        return items[position]
    }

    /**
     * Does not notify the list, so rows already on screen keep their old state until getView binds
     * them again.
     */
    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun getCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var theConvertView = convertView
        lateinit var viewHolder : ButtonViewHolder
        // Only a newly inflated row gets a new holder; a recycled row must already carry the
        // holder stored in its tag here.
        if (theConvertView == null) {
            theConvertView = this.layoutInflater.inflate(R.layout.button_item, parent, false)!!
            viewHolder = ButtonViewHolder (theConvertView.findViewById(R.id.text_next_button_item) as TextView,
                theConvertView.findViewById(R.id.item_background) as View)
            theConvertView.tag = viewHolder
        } else {
            viewHolder = theConvertView.tag as ButtonViewHolder
        }
        viewHolder.buttonText.setText(items[position])
        viewHolder.buttonText.setTextColor(textColor)
        // The flag sets both the row view's enabled state and its background colour.
        val color = if (enabled) {
            theConvertView.isEnabled = true
            enabledBackground
        } else {
            theConvertView.isEnabled = false
            disabledBackground
        }
        viewHolder.backGround.setBackgroundColor(color)
        return theConvertView
    }

    /**
     * Every position returns the same flag, so either all rows are clickable or none are.
     */
    override fun isEnabled(position: Int): Boolean {
        return enabled
    }
}
