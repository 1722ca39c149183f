/*
 * ViewPager that forwards page changes and touch events to a peer pager so both move together.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * Synchronizes touch and page changes for two view pagers
 */
public class SyncedViewPager extends ViewPager {
	private SyncedViewPager peer;
	private boolean syncing;
	private boolean syncEnabled;

	public SyncedViewPager(Context context) {
		super(context);
	}

	private void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	public SyncedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		// Setting syncing on the peer stops it from forwarding back, so a call crosses at most
		// once; the forwarding needs a peer, so setViewPager must come before
		// setSyncEnabled(true).
		if (!syncing && syncEnabled) {
			peer.setSyncing(true);
			peer.setCurrentItem(item, smoothScroll);
			peer.setSyncing(false);
		}
		super.setCurrentItem(item, smoothScroll);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!syncing && syncEnabled) {
			peer.setSyncing(true);
			// The peer's intercept result is ignored; only this pager's own result is returned.
			peer.onInterceptTouchEvent(ev);
			peer.setSyncing(false);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!syncing && syncEnabled) {
			peer.setSyncing(true);
			peer.onTouchEvent(ev);
			peer.setSyncing(false);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	public void setCurrentItem(int item) {
		if (!syncing && syncEnabled) {
			peer.setSyncing(true);
			peer.setCurrentItem(item);
			peer.setSyncing(false);
		}
		super.setCurrentItem(item);
	}

	public void setSyncEnabled(boolean syncEnabled) {
		this.syncEnabled = syncEnabled;
	}

	/**
	 * Links in one direction only; the peer needs its own call to forward back.
	 */
	public void setViewPager(SyncedViewPager viewPager) {
		this.peer = viewPager;
	}
}
