/*
 * Image view that draws a fixed badge image and reports its lifecycle both to the shared SDK
 * instance and to an optional BadgeListener. Measuring and drawing call reportShown, which checks
 * the view's size once per new size pair. onDraw also turns a pending click timestamp into a
 * "returned" event. Clicks open the product page through the SDK and schedule a redraw so the
 * return can be detected. Setters that would change the image or replace the click and touch
 * handlers throw.
 */
package com.syvatro.sdk.android.trust;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.syvatro.sdk.BadgeListener;

public final class MyPermissionsBadge extends ImageView implements View.OnClickListener, View.OnLongClickListener, MyPermissionsBadgeSDK {

	private BadgeListener badgeListener;
	/**
	 * Once true, reportShown does nothing more for the rest of this view's life.
	 */
	private boolean reportedShown;
	/**
	 * Last size checked by reportShown; both start at 0.
	 */
	private int badgeWidth;
	private int badgeHeight;
	/**
	 * Time of the last accepted click in epoch milliseconds, or -1 when no return is pending.
	 */
	private long clicked = -1;

	public MyPermissionsBadge(Context context) {
		super(context);
		init();
	}

	public MyPermissionsBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyPermissionsBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private final void init() {
		// These calls go through super because this class's own setImageResource and
		// setOnClickListener overrides throw.
		super.setImageResource(R.drawable.badge);
		// The view registers itself, so onClick and onLongClick receive every click.
		super.setOnClickListener(this);
		super.setOnLongClickListener(this);
	}

	public final void setBadgeListener(BadgeListener l) {
		this.badgeListener = l;
	}

	/**
	 * Each image setter throws, so the image set in init cannot be replaced after construction.
	 */
	@Deprecated
	@Override
	public final void setImageAlpha(int alpha) {
		throw new IllegalStateException("Do NOT call this method!");
	}

	@Deprecated
	@Override
	public final void setImageBitmap(Bitmap bm) {
		throw new IllegalStateException("Do NOT call this method!");

	}

	@Deprecated
	@Override
	public final void setImageDrawable(Drawable drawable) {
		throw new IllegalStateException("Do NOT call this method!");

	}

	@Deprecated
	@Override
	public final void setImageLevel(int level) {
		throw new IllegalStateException("Do NOT call this method!");

	}

	@Deprecated
	@Override
	public final void setImageMatrix(Matrix matrix) {
		throw new IllegalStateException("Do NOT call this method!");
	}

	@Deprecated
	@Override
	public final void setImageResource(int resId) {
		throw new IllegalStateException("Do NOT call this method!");
	}

	@Deprecated
	@Override
	public final void setImageState(int[] state, boolean merge) {
		throw new IllegalStateException("Do NOT call this method!");
	}

	@Deprecated
	@Override
	public final void setImageURI(Uri uri) {
		throw new IllegalStateException("Do NOT call this method!");
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		reportShown();

	}

	protected void reportShown() {
		// The check runs only when both width and height differ from the last recorded pair and no
		// success has been reported. A failed size is recorded, so the same failing size is not
		// reported again.
		if (getWidth() != badgeWidth && getHeight() != badgeHeight && !reportedShown) {
			badgeWidth = getWidth();
			badgeHeight = getHeight();
			// minimum badge size in pixels
			if (badgeWidth >= 255 && badgeHeight >= 70) {
				// Example: 300x80 passes the 255x70 minimum, so the SDK sends a "badge" event, the
				// listener is told, and later checks stop.
				MyPermissions.getSDK_Instance().onBadgeShown();
				if (badgeListener != null) {
					badgeListener.onBadgeShown();
				}
				reportedShown = true;
			} else {
				// Example: 200x80 fails on width; the SDK records the label bad_dimensions_200x80.
				Log.w(TAG, "UNABLE TO SHOW BADGE view dimensions are too small: (" + badgeWidth + ", " + badgeHeight + ")");
				MyPermissions.getSDK_Instance().onBadgeFailedToBeShown(badgeWidth, badgeHeight);
				if (badgeListener != null) {
					badgeListener.onBadgeFailedToBeShown();
				}
			}
		}
	}
	
	private boolean isDebugRun(){
		// Edit mode counts as debug without touching the SDK. Otherwise the instance is cast to
		// MyPermissionsSDK_Impl to read its debug flag.
		return isInEditMode() || (((MyPermissionsSDK_Impl) MyPermissions.getSDK_Instance()).isDebugRun());
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// In the layout editor nothing is drawn or reported, since no SDK instance exists there.
		if(!isInEditMode()){
			reportShown();
			// Nothing is drawn when the state is DontShow, which also means no pending-return
			// check.
			if (MyPermissions.getSDK_Instance().getBadgeState().showBadge()) {
				super.onDraw(canvas);
				if (isDebugRun()) {
					Log.i(TAG, "onDraw");
				}
				// The first draw after a click counts as a return to the screen. Resetting clicked
				// to -1 makes it fire only once per click.
				if (clicked != -1) {
					if (badgeListener != null) {
						badgeListener.onReturnedToBadgeScreen();
					}
					// Example: a redraw at 1500 ms after the click passes 1500 as the elapsed
					// time.
					MyPermissions.getSDK_Instance().onReturnedToBadgeScreen(System.currentTimeMillis() - clicked);
					clicked = -1;
				}
			}
		}
	}

	/**
	 * The click and touch handlers are fixed to this view; apps get events only through
	 * setBadgeListener.
	 */
	@Deprecated
	@Override
	public final void setOnClickListener(OnClickListener l) {
		throw new IllegalStateException("API NOT AVAILABLE - USE setBadgeListener(BadgeListener l)");
	}

	@Deprecated
	@Override
	public final void setOnLongClickListener(OnLongClickListener l) {
		throw new IllegalStateException("API NOT AVAILABLE - USE setBadgeListener(BadgeListener l)");
	}

	@Deprecated
	@Override
	public final void setOnTouchListener(OnTouchListener l) {
		throw new IllegalStateException("API NOT AVAILABLE - USE setBadgeListener(BadgeListener l)");

	}

	@Override
	public final void onClick(View v) {
		// Clicks are ignored while the state hides the badge.
		if (MyPermissions.getSDK_Instance().getBadgeState().showBadge()) {
			Log.i(TAG, "onClick");
			// This opens the product certification page in a new task and sends a "click" event.
			MyPermissions.getSDK_Instance().onBadgeClicked();
			clicked = System.currentTimeMillis();
			if (badgeListener != null) {
				badgeListener.onBadgeClick();
			}
			// A redraw scheduled 1.5 s later lets onDraw send the return event even if the screen
			// was never left.
			postDelayed(new Runnable() {

				@Override
				public void run() {
					invalidate();
				}

			}, 1500);
		}
	}

	@Override
	public final boolean onLongClick(View v) {
		Log.i(TAG, "onLongClick");
		// A long press is handled as a click and returns true, marking the event consumed.
		onClick(v);
		return true;
	}

}
