/*
 * Contract of the SDK object returned by MyPermissions. The badge view uses it to read the
 * visibility state and to send shown, failed, clicked and returned events. Apps use it to set
 * debug mode and report sign-ins.
 */
package com.syvatro.sdk.android.trust;

import com.syvatro.sdk.LoginMethod;

public interface MyPermissionsSDK extends MyPermissionsBadgeSDK {

	public BadgeState getBadgeState();

	public void onBadgeClicked();

	public void onBadgeFailedToBeShown(int badgeWidth, int badgeHeight);

	public void onBadgeShown();

	public void onReturnedToBadgeScreen(long elapsedMillis);
	
	public void setDebugRun(boolean debugRun);
	
	public void onUserSignedInWithService(LoginMethod loginMethod);

}
