/*
 * Shows one section page template as pretty-printed JSON in a single text view on a white
 * background.
 */
package flipboard.activities

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import app.android.util.CommonUtils.toPrettyJson
import flipboard.gui.FLStaticTextView
import flipboard.model.SectionPageTemplate
import app.res3.ColorRes2

/**
 * The template arrives through the constructor instead of an arguments bundle, which is what the
 * suppressed lint check flags.
 */
@SuppressLint("ValidFragment")
class TemplateDetailFragment(private val template: SectionPageTemplate): LifecycleFragment()
{
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): FLStaticTextView
    {
        val view = FLStaticTextView(inflater.context)
        view.setBackgroundResource(ColorRes2.white)
        view.text = toPrettyJson(template)
        return view
    }
}
