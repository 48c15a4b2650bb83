/*
 * Shows three fixed storage choices, each with an icon and a label, and lets the caller decide
 * whether the second and third can be chosen. setSelectable only stores a flag. On each bind
 * getView reads that flag and writes the result into the item's isEnable, and isEnabled answers
 * from that stored value, so enablement follows the most recent bind of each row. Colors are
 * resolved once at construction, and updateItemColors applies one of three looks: disabled,
 * selected or plain.
 */
package app.ui.transfer

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import jp.norvemex.mb.datamigration.R
import app.util.ViewUtils.companion as ViewUtils
class StorageAdapter(private val context: Context, private var selectable: Boolean): BaseAdapter() {
    
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    
    /**
     * These three ids are the items' storageType values and the keys matched in getView; items
     * captures their values when it is built.
     */
    private var typeFirst = 0
    private val typeSecond = 1
    private val typeThird = 2
    
    private val textColor = ViewUtils.getColorCompat(context.resources, R.color.text_on_background)
    private val selectedTextColor = ViewUtils.getColorCompat(context.resources, R.color.text_on_primary)
    private val disabledTextColor = ViewUtils.getColorCompat(context.resources, R.color.text_hint)
    
    private val backgroundColor = ViewUtils.getColorCompat(context.resources, R.color.background)
    private val selectedBackgroundColor = ViewUtils.getColorCompat(context.resources, R.color.background_on_primary)
    
    
    data class Storage(val storageType: Int, var isEnable: Boolean)
    
    data class ViewHolder(var storageImg: ImageView, val storageText: TextView, val backGround: View)
    
    /**
     * The first item starts enabled and the others disabled until getView binds them; getView
     * never changes the first item's flag, so it stays enabled.
     */
    private val items = listOf(
            Storage(typeFirst, true),
            Storage(typeSecond, false),
            Storage(typeThird, false)
    )
    
    
    /**
     * Takes effect only when rows are next bound; nothing is refreshed here.
     */
    fun setSelectable(selectable: Boolean) {
        this.selectable = selectable
    }
    
    override fun getCount(): Int {
        return items.size
    }
    
    override fun getItem(position: Int): Storage {
        return items[position]
    }
    
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        lateinit var view: View
        lateinit var holder: ViewHolder
        
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.storage_item, parent, false)
            
            val storageImg = view.findViewById<ImageView>(R.id.image_storage)
            val storageText = view.findViewById<TextView>(R.id.text_storage)
            val backGround = view.findViewById<View>(R.id.storage_item_background)
    
            holder = ViewHolder(storageImg, storageText, backGround)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
    
        // The first and second types use 30dp label text and the third 24dp; only the second and
        // third depend on selectable.
        when (items[position].storageType) {
            typeFirst -> {
                holder.storageImg.setImageResource(R.drawable.ic_placeholder_primary_24dp)
                holder.storageText.setText(R.string.all_data)
                holder.storageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f)
            }
    
            typeSecond -> {
                holder.storageImg.setImageResource(R.drawable.ic_placeholder_secondary_24dp)
                holder.storageText.setText(R.string.fragment_only)
                holder.storageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30.0f)
    
                // With selectable false, the row is marked disabled and painted with hint text on
                // the plain background. It returns before the selected-state coloring below.
                if (!selectable) {
                    items[position].isEnable = false
                    updateItemColors(holder, isSelected = false, enable = false)
                    return view
                }
    
                items[position].isEnable = true
            }
    
            typeThird -> {
                holder.storageImg.setImageResource(R.drawable.ic_placeholder_third_24dp)
                holder.storageText.setText(R.string.entire_folder)
                holder.storageText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24.0f)
    
                if (!selectable) {
                    items[position].isEnable = false
                    updateItemColors(holder, isSelected = false, enable = false)
                    return view
                }
    
                items[position].isEnable = true
            }
            
            else -> return view
        }
        
        // Reached only for enabled rows; selection comes from the row View's isSelected at bind
        // time, not from the items.
        updateItemColors(holder, isSelected = view.isSelected, enable = true)
        
        return view
    }
    
    /**
     * Returns the flag stored by the last getView for this position, so before any bind the second
     * and third rows report false even when selectable is true.
     */
    override fun isEnabled(position: Int): Boolean {
        return items[position].isEnable
    }
    
    private fun updateItemColors(holder: ViewHolder, isSelected: Boolean, enable: Boolean) {
        // A disabled row ignores isSelected and always gets hint text on the plain background.
        if (!enable) {
            holder.storageText.setTextColor(disabledTextColor)
            holder.backGround.setBackgroundColor(backgroundColor)
            return
        }
        
        if (isSelected) {
            holder.storageText.setTextColor(selectedTextColor)
            holder.backGround.setBackgroundColor(selectedBackgroundColor)
        } else {
            holder.storageText.setTextColor(textColor)
            holder.backGround.setBackgroundColor(backgroundColor)
        }
    }
}
