/*
 * Prompt layout that, after inflation, finds its button, title, subtitle and footer child views.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.R;

public class ServicePromptView extends LinearLayout {
	private FLButton button;
	private TextView titleView;
	private TextView subtitleView;
	private TextIntf footerView;

	public ServicePromptView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		button = findViewById(R.id.service_prompt_button);
		titleView = findViewById(R.id.service_prompt_title);
		subtitleView = findViewById(R.id.service_prompt_subtitle);
		// The footer in the layout must be an FLStaticTextView, or this cast throws
		// ClassCastException.
		footerView = (FLStaticTextView) findViewById(R.id.service_prompt_footer);
	}
}
