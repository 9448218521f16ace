package com.syvatro.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.syvatro.sdk.BadgeListener;
import com.syvatro.sdk.android.trust.MyPermissions;
import com.syvatro.sdk.android.trust.MyPermissionsBadge;

/**
 * The app's part of the badge SDK: create the SDK once, then put a badge on screen with a listener.
 */
public class BadgeExampleActivity extends Activity implements BadgeListener {

	public static final String TAG = "BadgeExample";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyPermissions.createSDK(getApplication());
		MyPermissionsBadge badge = new MyPermissionsBadge(this);
		badge.setBadgeListener(this);
		setContentView(badge);
	}

	public void onBadgeShown() {
		Log.i(TAG, "onBadgeShown");
	}

	public void onBadgeFailedToBeShown() {
		Log.i(TAG, "onBadgeFailedToBeShown");
	}

	public void onBadgeClick() {
		Log.i(TAG, "onBadgeClick");
	}

	public void onReturnedToBadgeScreen() {
		Log.i(TAG, "onReturnedToBadgeScreen");
	}
}
