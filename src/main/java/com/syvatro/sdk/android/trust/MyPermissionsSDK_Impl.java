/*
 * Reads the product id from the manifest and loads or creates a persistent install id and the
 * cached badge state. It also starts a dedicated network thread. If the state is still NotAsked,
 * it asks the server once whether to show the badge and stores the answer. Each event becomes a
 * form-style POST to a statistics endpoint, always sent from the network thread. In debug mode
 * nothing is sent, and request details are logged instead.
 */
package com.syvatro.sdk.android.trust;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.syvatro.sdk.LoginMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class MyPermissionsSDK_Impl implements MyPermissionsSDK {

	private static final boolean InternalTesting = false;
	private static final String MY_PERMISSIONS_PRODUCT_ID = "mypermissions-product-id";
	private static final String debugCertificateLabel = "Android Debug";

	private static final String MYPERMISSIONS_Preferences = "mypermissions";

	private static final String APP_UNIQUE_INSTALL_ID = "installid";
	private static final String BadgeAB_TestState = "BadgeAB_TestState";

	/**
	 * Written on the network thread by checkProductState and read by the badge view on the UI
	 * thread.
	 */
	private BadgeState state = BadgeState.NotAsked;

	private SharedPreferences preferences;
	private String installId;
	private String productId;
	private boolean debugRun;

	private Application application;

	private Handler networkHandler;

	private boolean debugCertificate;

	public MyPermissionsSDK_Impl(Application application) {
		super();
		this.application = application;

		try {
			ApplicationInfo ai = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
			productId = ai.metaData == null ? null : ai.metaData.getString(MY_PERMISSIONS_PRODUCT_ID);
			// A missing meta-data block or key makes construction fail with instructions for
			// adding it.
			if (productId == null) {
				throw new RuntimeException("Missing product Id in manifest: \n" + "   <meta-data android:name=\"mypermissions-product-id\" android:value=\"Your Product ID\" />");
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("MUST NEVER HAPPENED... COULD NOT REVOLVE OWN APPLICATION INFO");
		}

		preferences = application.getSharedPreferences(MYPERMISSIONS_Preferences, Application.MODE_PRIVATE);
		installId = preferences.getString(APP_UNIQUE_INSTALL_ID, null);

		// The state is loaded before the network thread exists; checkProductState reads it to
		// decide whether to query.
		state = getBadgeStateFromStorage();

		if (installId == null) {
			SharedPreferences.Editor editor = preferences.edit();
			String uuid = UUID.randomUUID().toString();
			// The stored id is two random UUID strings joined together. It is reread from
			// preferences so that the field matches what was written.
			editor.putString(APP_UNIQUE_INSTALL_ID, uuid + UUID.randomUUID());
			editor.commit();
			installId = preferences.getString(APP_UNIQUE_INSTALL_ID, null);
		}
		// All network I/O goes through this thread's handler, keeping it off the caller's thread.
		HandlerThread networkThread = new HandlerThread("MyPermissions Handler Thread");
		networkThread.start();
		networkHandler = new Handler(networkThread.getLooper());

		// Read before checkProductState, so that its query on the network thread sees debugRun.
		try {
			PackageManager pm = application.getPackageManager();
			PackageInfo pInfo = pm.getPackageInfo(application.getPackageName(), PackageManager.GET_SIGNATURES);
			Signature signatures[] = pInfo.signatures;
			Signature sig = signatures[0];

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(sig.toByteArray()));

			// A certificate whose issuer name contains "Android Debug" puts the SDK in debug mode.
			// Any failure here leaves both flags false.
			debugCertificate = cert.getIssuerDN().getName().contains(debugCertificateLabel);
			debugRun = debugCertificate;
		} catch (Exception e) {
			Log.e(TAG, "Error determine Certificate type", e);
		}

		checkProductState();
	}
	
	protected BadgeState getBadgeStateFromStorage(){
		BadgeState badgeState;
		try {
		// The stored enum name is parsed; a missing entry falls back to NotAsked.
		badgeState = BadgeState.valueOf(preferences.getString(BadgeAB_TestState, BadgeState.NotAsked.name()));
		} catch (EnumConstantNotPresentException ece) {
			badgeState = BadgeState.NotAsked;
		}
		return badgeState;
	}

	private void checkProductState() {

		// Only NotAsked triggers a query. Any stored answer, including one written on an earlier
		// launch, skips it.
		if (state == BadgeState.NotAsked) {

			networkHandler.post(new Runnable() {

				@Override
				public void run() {
					String body = "productId=" + productId;
					String response = MyPermissionsSDK_Impl.this.executeRequest("https://developers.badgeservice.example/showbadgeforproduct", body);
					// A null response (network error, or debug mode, where nothing is sent)
					// becomes Show.
					if (response == null) {
						setBadgeState(BadgeState.Show);

					} else {
						try {
							JSONObject object = new JSONObject(response);
							// Status 1 means Show and any other number means DontShow. Unparseable
							// JSON or a missing status defaults to Show.
							setBadgeState(object.getInt("status") == 1 ? BadgeState.Show : BadgeState.DontShow);
						} catch (JSONException e) {
							setBadgeState(BadgeState.Show);// Default to show
							Log.e(TAG, "Error parsing server response", e);
						}
					}
				}

				// Updates the field and commits synchronously on the network thread, so later
				// launches skip the query.
				private void setBadgeState(BadgeState state) {
					MyPermissionsSDK_Impl.this.state = state;
					SharedPreferences.Editor edit = preferences.edit();
					edit.putString(BadgeAB_TestState, state.name());
					edit.commit();
				}
			});
		}

	}

	public final BadgeState getBadgeState() {
		return state;
	}

	final boolean isDebugRun() {
		return debugRun;
	}

	@Override
	public final void setDebugRun(boolean debugRun) {
		// A debug-signed build cannot be switched to production mode. Any build can be switched
		// into debug mode.
		if (debugCertificate && !debugRun) {
			Log.w(TAG, "Ingoring request for production mode... debug certificate found!!");
			return;
		}
		this.debugRun = debugRun;
	}

	@Override
	public void onBadgeFailedToBeShown(int badgeWidth, int badgeHeight) {
		sendEvent("bad_dimensions_" + badgeWidth + "x" + badgeHeight, null);
	}

	@Override
	public void onBadgeShown() {
		// The label gets an _invisible suffix when the state is DontShow, for example
		// "badge_invisible".
		sendEvent("badge" + (state.showBadge() ? "" : "_invisible"), null);
	}

	@Override
	public void onReturnedToBadgeScreen(long elapsedMillis) {
		sendEvent("returned", null);

	}

	@Override
	public void onBadgeClicked() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://developers.badgeservice.example/certification/" + productId + "?bta=close"));
		// The flag is needed because the activity is started from an Application context rather
		// than an Activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		application.startActivity(intent);
		sendEvent("click", null);
	}

	@Override
	public void onUserSignedInWithService(LoginMethod loginMethod) {
		// Example: Facebook while the badge may show gives label "convert" and service "facebook".
		sendEvent("convert" + (state.showBadge() ? "" : "_invisible"), loginMethod.name().toLowerCase(Locale.ROOT));
	}

	private void sendEvent(final String label, final String service) {
		// Callers off the network thread repost the same call there, so the request itself always
		// runs on that thread.
		if (networkHandler.getLooper().getThread() != Thread.currentThread()) {
			networkHandler.post(new Runnable() {
				@Override
				public void run() {
					sendEvent(label, service);
				}
			});
		} else {
			String url = "http://stats.badgeservice.example/";
			
			// Produces installid=…&type=analyticsbadge&category=android&productid=…&label=…, with
			// &service=… added only when service is non-null.
			String body = "installid=" + installId + 
					"&type=analyticsbadge" +
					"&category=android" +
					"&productid=" + productId +
					"&label=" + label +
					(service == null ? "" : "&service="+service);
			executeRequest(url, body);
		}
	}

	protected String executeRequest(String urlPath, String createBody) {
		// Event and query requests pass false, so debug mode suppresses them.
		return executeRequest(urlPath, createBody, false);
	}

	protected String executeRequest(String urlPath, String body, boolean overrideDebug) {
		URL url;
		HttpURLConnection connection = null;
		String response = null;

		OutputStream output = null;
		InputStream input = null;

		try {
			url = new URL(urlPath);

			if (showLogs()) {
				Log.v(TAG, "+----------- HTTP REQUEST -----------+");
				Log.v(TAG, "+---- URL: " + url);
				Log.v(TAG, "+---- Has output: " + true);
				Log.v(TAG, "+---- Body: " + body);
			}

			// When debugRun is set and there is no override, no connection is made and null is
			// returned.
			if (overrideDebug || !debugRun) {
				connection = (HttpURLConnection) url.openConnection();
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(10000);

				// Output must be enabled before connect() and only when there is a body to write.
				if (body != null && body.length() > 0) {
					connection.setDoOutput(true);
				}
				connection.connect();
				if (body != null && body.length() > 0) {
					output = connection.getOutputStream();
					// The body is encoded with the platform default charset.
					ByteArrayInputStream bais = new ByteArrayInputStream(body.getBytes());
					copyStreamFully(bais, output);
				}
				input = connection.getInputStream();
				// The status code is only logged; the body is read and returned whatever the code.
				int statusCode = connection.getResponseCode();
				byte[] readFullyAsByteArray = readFullyAsByteArray(input);
				response = new String(readFullyAsByteArray);
				if (showLogs()) {
					Log.v(TAG, "+---- Response: " + response);
					Log.v(TAG, "+---- Response Code: " + statusCode);
					Log.v(TAG, "+---- Response Length: " + readFullyAsByteArray.length);
				}
			} else {
				Log.d(TAG, "+--- Not Sending debug Event!");
			}
		} catch (IOException e) {
			// An IOException anywhere, including one from opening the response stream, leaves
			// response null for the caller.
			if (showLogs()) {
				Log.v(TAG, "+---- Error: " + e);
			}
		} finally {

			if (showLogs()) {
				Log.v(TAG, "+------------------------------------+");
			}
			// The streams and connection are released whether the request succeeded, failed or was
			// skipped.
			if (output != null)
				try {
					output.close();
				} catch (IOException ignore) {
				}
			if (input != null)
				try {
					input.close();
				} catch (IOException ignore) {
				}
			if (connection != null)
				connection.disconnect();
		}
		return response;

	}

	protected boolean showLogs() {
		// Verbose request logs appear only in debug mode.
		return debugRun;
	}

	/**
	 * Reads in 1 KB chunks until end of stream; an empty stream yields an empty array. The stream
	 * is not closed.
	 */
	public final byte[] readFullyAsByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = input.read(buffer)) != -1) {
			baos.write(buffer, 0, len);
		}
		return baos.toByteArray();
	}

	/**
	 * Copies in 1 KB chunks until end of input and closes neither stream; executeRequest closes
	 * the output itself.
	 */
	public final void copyStreamFully(InputStream from, OutputStream to) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = from.read(buffer)) != -1) {
			to.write(buffer, 0, len);
		}
	}

}
