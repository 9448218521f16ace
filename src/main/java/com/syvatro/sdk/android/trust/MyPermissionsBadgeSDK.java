/*
 * Shares the log TAG constant with every implementing class and subinterface.
 */
package com.syvatro.sdk.android.trust;

public interface MyPermissionsBadgeSDK {

	public static final String TAG = "MyPermissionsBadgeSDK";

}
