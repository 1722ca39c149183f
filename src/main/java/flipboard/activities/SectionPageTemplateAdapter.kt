/*
 * Lists every section page template as a row showing its name, its description and one or two
 * rendered previews. Tapping a row opens a JSON detail view of that template. The adapter also
 * acts as the AdapterView's click listener, so the owning list must register it in both roles. The
 * set of templates that fit the current screen is worked out once, lazily, from the activity's
 * content view size. That result decides both the unavailability note and the flag passed to each
 * preview.
 */
package flipboard.activities

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.LinearLayout
import flipboard.gui.FLStaticTextView
import flipboard.gui.section.SectionPageTemplates
import flipboard.model.SectionPageTemplate
import flipboard.service.FlipboardManager
import app.res3.DrawableIds

class SectionPageTemplateAdapter(val activity: FlipboardActivity)
    :
        BaseAdapter(),
        AdapterView.OnItemClickListener
{
    private val templates : List<SectionPageTemplate>

    private val itemSpacingPx:Int

    // Computed on the first getView call, so the content view must already be measured by then.
    // Its pixel size is converted to dp, for example 1080 px at density 3.0 gives 360.
    private val paginationTemplates: List<SectionPageTemplate> by lazy {
        val density = activity.resources.displayMetrics.density
        SectionPageTemplates.getTemplatesForScreen((activity.contentView.width/density).toInt(),
                (activity.contentView.height/density).toInt())
    }

    init
    {
        templates = SectionPageTemplates.templates
        itemSpacingPx = activity.resources.getDimensionPixelSize(DrawableIds.divider_list_size_large)
    }
    override fun getCount(): Int
    {
        return templates.size
    }

    override fun getItem(position: Int): SectionPageTemplate
    {
        return templates[position]
    }

    override fun getItemId(position: Int): Long
    {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View
    {
        val template = getItem(position)

        val wrapper = LinearLayout(activity)
        wrapper.orientation = LinearLayout.VERTICAL

        val margin = wrapper.resources.getDimensionPixelSize(DrawableIds.divider_list_size_small)
        wrapper.setPadding(margin, margin, margin, margin)

        val templateDescription = FLStaticTextView(activity)
        templateDescription.text = "Name: " + template.name
        wrapper.addView(templateDescription)

        val templateName = FLStaticTextView(activity)
        templateName.text = "Description: " + template.description
        wrapper.addView(templateName)

        // Templates outside the screen-fitted list get an extra note line, and their previews are
        // built with the last flag set to false.
        if (!paginationTemplates.contains(template)) {
            val unavailable = FLStaticTextView(activity)
            unavailable.text = "Unavailable for pagination on this device"
            wrapper.addView(unavailable)
        }

        val sidebyside = LinearLayout(activity)
        sidebyside.orientation = LinearLayout.HORIZONTAL
        sidebyside.gravity = Gravity.CENTER_VERTICAL

        //compact
        val compactView = SectionPageTemplateView(activity, template, true,
                paginationTemplates.contains(template))

        // Each preview has zero width and a weight of 10 or 15. On tablets the compact preview
        // takes 2/5 of the row and the tablet preview takes 3/5; otherwise the compact preview
        // fills the row.
        val compactViewParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 10f)
        sidebyside.addView(compactView, compactViewParams)

        //tablet
        if (FlipboardManager.instance.isTabletDevice)
        {
            val tabletView = SectionPageTemplateView(activity, template, false, paginationTemplates.contains(template))

            val tabletViewParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 15f)
            tabletViewParams.leftMargin = itemSpacingPx
            sidebyside.addView(tabletView, tabletViewParams)
        }

        wrapper.addView(sidebyside)

        return wrapper
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, i: Int, l: Long)
    {
        val template = getItem(i)
        val detail = TemplateDetailFragment(template)
        // Adds the detail fragment over the window content and onto the back stack, so pressing
        // Back removes it and returns to this list.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, detail).addToBackStack(null).commit()
    }
}
