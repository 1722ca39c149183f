/*
 * Paywall roadblock page that fills its text, background and partner logo from one service's
 * configuration. onFinishInflate must run before setService or the click setters, because they use
 * the child views it finds. displayed latches once the page becomes active. On detach a usage
 * event records the service, the roadblock kind and exitPath, which stays cancel unless
 * setExitPath replaces it.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.model.ConfigService;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.MeteringHelper;
import flipboard.util.MeteringView;

import app.ads2.ImageManager;

import listeners.ActiveStateListener;

import res.R;

import app.android.util.MessageFormatter;

public class RoadBlock extends FrameLayout implements ActiveStateListener, MeteringView {
	private FLMediaView backgroundView;
	private FLStaticTextView messageView;
	private FLStaticTextView detailView;
	private FLTextView signInView;
	private TextView subscribeView;
	private ImageView logoView;
    private String service;
	/**
	 * Reported as the event's method when the view detaches.
	 */
	private MeteringHelper.PaywallAction exitPath = MeteringHelper.PaywallAction.cancel;
	/**
	 * Set on first activation and never cleared, so every detach after that submits an event.
	 */
	private boolean displayed;

	public RoadBlock(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		backgroundView = findViewById(R.id.section_header_image);
		messageView = findViewById(R.id.register_view_message);
		detailView = findViewById(R.id.register_view_detail);
		signInView = findViewById(R.id.u_registration_sign_in_button);
		// ORs the underline into the existing paint flags rather than replacing them.
		signInView.setPaintFlags(signInView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		subscribeView = findViewById(R.id.u_text_only_subscribe_button);
		subscribeView.setPaintFlags(subscribeView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		logoView = findViewById(R.id.logo);
	}

	@Override
	public void setExitPath(MeteringHelper.PaywallAction exitPath) {
		this.exitPath = exitPath;
	}

	public void setLogoClickListener(OnClickListener onClickListener) {
		logoView.setOnClickListener(onClickListener);
	}

    public void setService(String service) {
        this.service = service;
	    // The config is used without a null check, so service must name a configured service.
	    ConfigService configService = FlipboardManager.requireInstance().getConfigService(service);
        ImageManager.with(getContext()).load(configService.meteringRoadblockBackgroundUrl).into(backgroundView);
	    String signIn = MessageFormatter.format(getResources().getString(R.string.fldt_paywall_sign_in_to_view_x), configService.displayName());
	    signInView.setText(signIn);
	    String meteringUnitPlural = MeteringHelper.getMeteringUnitPlural(configService);
	    // The plural pattern gets the session article limit twice and then the service display
	    // name.
	    String meteringDescription = MessageFormatter.format(
			    meteringUnitPlural,
			    configService.meteringMaxArticleCountPerSession,
			    configService.meteringMaxArticleCountPerSession,
			    configService.displayName());
	    messageView.setText(meteringDescription);
	    String meteringDetailsMessage = MeteringHelper.getMeteringUnitLabel(configService);
		// The unit label pattern takes only the session limit.
		String meteringUnitText = MessageFormatter.format(meteringDetailsMessage, configService.meteringMaxArticleCountPerSession);
		detailView.setText(meteringUnitText);
		ImageManager.with(getContext()).load(configService.meteringPartnerLogo).into(logoView);
    }

	public void setSignInClickListener(View.OnClickListener onClickListener) {
		signInView.setOnClickListener(onClickListener);
	}

	public void setSubscribeClickListener(View.OnClickListener onClickListener) {
		subscribeView.setOnClickListener(onClickListener);
	}

	@Override
	public boolean onVisibilityChanged(boolean active) {
		// Returns the incoming state unchanged; only a true value is recorded.
		if (active) {
			displayed = true;
		}
		return active;
	}

    public String getService() {
	    return service;
    }

	@Override
	public MeteringHelper.RoadblockKind getViewType() {
		return MeteringHelper.RoadblockKind.roadblockPage;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (displayed) {
			// Fires only for a roadblock that was active at least once.
			UsageEvent.create(UsageEvent.EventAction.display_page, UsageEvent.EventCategory.partner)
				.set(UsageEvent.CommonEventData.target_id, service)
				.set(UsageEvent.CommonEventData.display_style, MeteringHelper.RoadblockKind.roadblockPage)
				.set(UsageEvent.CommonEventData.method, exitPath)
				.submit();
		}
	}
}
