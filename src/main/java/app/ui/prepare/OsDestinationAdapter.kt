/*
 * Backs a list of three fixed destination rows, each showing two string resources beside an arrow,
 * and highlights whichever row is flagged as selected. setSelectedIndex writes the isSelected flag
 * on the shared items list, and getView reads that flag each time it binds a row, so a new
 * selection appears only when the list rebinds its rows. Row views are recycled through a
 * ViewHolder kept in each view's tag.
 */
package app.ui.prepare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.norvemex.mb.datamigration.R
import app.util.ViewUtils.companion as ViewUtils
internal class OsDestinationAdapter(private val context: Context): BaseAdapter() {
    
    /**
     * Resolved once from the constructor's context and reused for every row this adapter inflates.
     */
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    
    data class OsDestination(val leftTextResId: Int, val rightTextResId: Int, var isSelected: Boolean = false)
    
    data class ViewHolder(val leftText: TextView, val rightText: TextView, val arrowImage: ImageView, val backGround: View)
    
    /**
     * The third row reuses the second row's two strings in swapped order, so it reads as the
     * reverse of the second.
     */
    private val items = listOf(
            OsDestination(R.string.destination_first, R.string.os_destination_first),
            OsDestination(R.string.destination_second, R.string.os_destination_second),
            OsDestination(R.string.os_destination_second, R.string.destination_second)
    )
    
    /**
     * Sets isSelected on every item, true only where the position equals index; an index outside
     * 0..2, such as -1, clears all three. It changes only the flags and redraws nothing.
     */
    fun setSelectedIndex(index: Int) {
        for (i in items.indices) {
            val resId = i
            val os = items[resId]
            val selected = index == i
            os.isSelected = selected
        }
    }
    
    override fun getCount(): Int {
        return items.size
    }
    
    override fun getItem(position: Int): Any {
        return items[position]
    }
    
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val resources = context.resources
        
        var view: View
        lateinit var holder: ViewHolder
        
        // Only a freshly inflated row has its child views looked up; a recycled row is expected to
        // carry the ViewHolder this adapter stored in its tag.
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.nfp_os_item, parent, false)
            
            val leftText = view.findViewById<TextView>(R.id.text_left)
            val rightText = view.findViewById<TextView>(R.id.text_right)
            val arrowImage = view.findViewById<ImageView>(R.id.image_arrow)
            val backGround = view.findViewById<View>(R.id.item_background)
            
            holder = ViewHolder(leftText, rightText, arrowImage, backGround)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        
        holder.leftText.setText(items[position].leftTextResId)
        holder.rightText.setText(items[position].rightTextResId)
        
        // Both branches set the background, both text colors and the arrow, so a recycled row
        // never keeps the look of the row it showed before.
        if (items[position].isSelected) {
            holder.backGround.setBackgroundColor(ViewUtils.getColorCompat(resources, R.color.background_on_primary))
            holder.leftText.setTextColor(ViewUtils.getColorCompat(resources, R.color.text_on_primary))
            holder.rightText.setTextColor(ViewUtils.getColorCompat(resources, R.color.text_on_primary))
            
            
            holder.arrowImage.setImageResource(R.drawable.ic_anchor_on_primary_24dp)
        } else {
            holder.backGround.setBackgroundColor(ViewUtils.getColorCompat(resources, R.color.background))
            holder.leftText.setTextColor(ViewUtils.getColorCompat(resources, R.color.text_on_background))
            holder.rightText.setTextColor(ViewUtils.getColorCompat(resources, R.color.text_on_background))
            
            holder.arrowImage.setImageResource(R.drawable.ic_anchor_on_background_24dp)
        }
        
        return view
    }
    
    
}
