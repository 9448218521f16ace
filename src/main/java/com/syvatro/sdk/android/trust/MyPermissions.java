/*
 * Holds the single process-wide MyPermissionsSDK instance. createSDK must run before the badge
 * view measures, draws or is clicked, because the view reads the instance through getSDK_Instance
 * and calls methods on it.
 */
package com.syvatro.sdk.android.trust;

import android.app.Application;

public final class MyPermissions implements MyPermissionsBadgeSDK {
	
	private static MyPermissionsSDK Instance;
	
	/**
	 * The constructor sets the static field as a side effect; the created wrapper object itself is
	 * discarded.
	 */
	private MyPermissions(Application application){
		Instance = new MyPermissionsSDK_Impl(application);
	}
	
	@KeepMethod
	public static final MyPermissionsSDK createSDK(Application application){
		// Only the first call builds an implementation; later calls ignore their argument and
		// return the existing one.
		if(Instance == null){
			new MyPermissions(application);
		}
		
		return Instance;
	}
	
	@KeepMethod
	public static final MyPermissionsSDK getSDK_Instance(){
		return Instance;
	}

}
