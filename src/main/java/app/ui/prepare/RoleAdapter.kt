/*
 * Supplies a two-row list of roles, each label made by joining a role name with its recommendation
 * note, and colors each row by its position and by the row view's own selected state. Labels are
 * built once when the adapter is created. getView reuses recycled rows through a ViewHolder kept
 * in the view's tag and recolors them on every bind.
 */
package app.ui.prepare

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import jp.norvemex.mb.datamigration.R
import app.util.ViewUtils.companion as ViewUtils
class RoleAdapter(private val context: Context): BaseAdapter() {
    
    private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    
    data class ViewHolder(val roleText: TextView, val backGround: View)
    
    /**
     * Each entry joins two string resources with nothing between them, such as role_first followed
     * by role_first_recommended, read once at construction.
     */
    private val roles = listOf(
            context.resources.getString(R.string.role_first) + context.resources.getString(R.string.role_first_recommended),
            context.resources.getString(R.string.role_second) + context.resources.getString(R.string.role_second_not_recommended))
    
    override fun getItem(position: Int): String {
        return roles[position]
    }
    
    override fun getCount(): Int {
        return roles.size
    }
    
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val resources = context.resources
        
        var view: View
        lateinit var holder: ViewHolder
        
        if (convertView == null) {
            view = layoutInflater.inflate(R.layout.role_item, parent , false)
            
            val roleText = view.findViewById<TextView>(R.id.role_text)
            val backGround = view.findViewById<View>(R.id.role_item_background)
            
            holder = ViewHolder(roleText, backGround)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as ViewHolder
        }
        
        holder.roleText.text = roles[position]
        
        // The 0 placeholder is replaced in both position branches before use; the background
        // defaults to the plain color of an unselected row.
        var textColor = 0
        var backGroundColor = ViewUtils.getColorCompat(resources, R.color.background)
        
        // Position 0 uses primary-container text and position 1 secondary-container text; when
        // selected, both switch to text_on_primary over their container background. With getCount
        // at 2, only these two positions are bound.
        when (position) {
            0 -> {
                textColor = ViewUtils.getColorCompat(resources, R.color.text_on_primary_container)
                
                // Selection is read from the row View's isSelected, not from adapter state, so the
                // highlight shows only if the view is already marked selected when getView runs.
                if (view.isSelected) {
                    backGroundColor = ViewUtils.getColorCompat(resources, R.color.background_on_primary_container)
                    textColor = ViewUtils.getColorCompat(resources, R.color.text_on_primary)
                }
            }
            
            1 -> {
                textColor = ViewUtils.getColorCompat(resources, R.color.text_on_secondary_container)
    
                if (view.isSelected) {
                    backGroundColor = ViewUtils.getColorCompat(resources, R.color.background_on_secondary_Container)
                    textColor = ViewUtils.getColorCompat(resources, R.color.text_on_primary)
                }
            }
            
            else -> return view
        }
        
        holder.backGround.setBackgroundColor(backGroundColor)
        holder.roleText.setTextColor(textColor)
        
        return view
    }
    
    
}
