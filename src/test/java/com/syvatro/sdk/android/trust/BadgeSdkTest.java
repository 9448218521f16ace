/*
 * Runs the badge SDK end to end on Robolectric: each test clears the SDK singleton and starts a
 * local BadgeService with this product set to show, then creates the SDK, draws the example
 * activity's badge, clicks it or reports sign-ins. Results are read in three places: the state the
 * SDK keeps in its preferences, the form posts the local stats server received for this install,
 * and the listener calls the example activity logs under its tag. The SDK posts to its own network
 * thread, so every read of service events first drains that thread, and frames are drawn by hand.
 */
package com.syvatro.sdk.android.trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import badgeservice.BadgeService;

import com.syvatro.sdk.LoginMethod;
import com.syvatro.sdk.example.BadgeExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the badge SDK as BadgeExampleActivity joins it, against the badge service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeSdkTest {

	/**
	 * received() expects this id in every event, so it has to match the id that the SDK sends.
	 */
	private static final String PRODUCT = "unity-commons";

	private BadgeService service;
	private Application application;

	/** MyPermissions keeps its SDK in a static field, which outlives each test's application. */
	private static void forgetSDK() throws Exception {
		Field instance = MyPermissions.class.getDeclaredField("Instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Before
	public void startService() throws Exception {
		// This must run before any createSDK; otherwise createSDK would hand back the previous
		// test's instance, since it returns an existing one, as the assertSame test shows.
		forgetSDK();
		application = RuntimeEnvironment.getApplication();
		service = new BadgeService();
		// Set before start so that the first question already finds the product; the table is
		// consulted on each request.
		service.setShowBadge(PRODUCT, true);
		service.start();
	}

	@After
	public void stopService() {
		// Frees the two fixed ports so that the next test's server can bind them.
		service.stop();
	}

	private void replaceService(BadgeService replacement) throws Exception {
		// The old server stops first because the replacement binds the same ports.
		service.stop();
		service = replacement;
		service.start();
	}

	private SharedPreferences preferences() {
		// The SDK's own preferences file; tests seed and read its keys directly.
		return application.getSharedPreferences("mypermissions", Application.MODE_PRIVATE);
	}

	/** Waits until the SDK's network thread has run all that was posted to it. */
	private static void drain(MyPermissionsSDK sdk) throws Exception {
		// A handler runs its queue in order, so a runnable posted to networkHandler runs only
		// after everything posted before it.
		Field field = MyPermissionsSDK_Impl.class.getDeclaredField("networkHandler");
		field.setAccessible(true);
		CountDownLatch done = new CountDownLatch(1);
		((Handler) field.get(sdk)).post(done::countDown);
		// The 20 s bound turns a stuck thread into a test failure instead of a hang.
		assertTrue(done.await(20, TimeUnit.SECONDS));
	}

	/** The events that this install sent to the stats service, as label or label/service. */
	private List<String> received(MyPermissionsSDK sdk) throws Exception {
		drain(sdk);
		List<String> labels = new ArrayList<>();
		for (Map<String, String> event : service.events()) {
			// Only events carrying the install id stored by the SDK count.
			if (event.get("installid").equals(preferences().getString("installid", null))) {
				assertEquals("analyticsbadge", event.get("type"));
				assertEquals("android", event.get("category"));
				assertEquals(PRODUCT, event.get("productid"));
				// For example, label convert with service email gives convert/email, and a badge
				// event with no service gives badge.
				labels.add(event.get("label") + (event.containsKey("service") ? "/" + event.get("service") : ""));
			}
		}
		return labels;
	}

	private static List<String> listenerCalls() {
		List<String> calls = new ArrayList<>();
		// The example activity logs each listener call by its method name under TAG, so the log
		// serves as the record of calls.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BadgeExampleActivity.TAG)) {
			calls.add(item.msg);
		}
		return calls;
	}

	private static MyPermissionsBadge badge(ActivityController<BadgeExampleActivity> controller) {
		// The badge is the only content view the example sets, so it is child 0 of the content
		// frame.
		return (MyPermissionsBadge) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Starts the example and draws its first frame. */
	private static MyPermissionsBadge showBadge() {
		MyPermissionsBadge badge = badge(Robolectric.buildActivity(BadgeExampleActivity.class).setup());
		drawFrame(badge);
		return badge;
	}

	/** Robolectric lays views out but draws no frames: this is the display's next frame. It returns what was drawn. */
	private static String drawFrame(View badge) {
		// The bitmap needs the laid-out size, so this works only after layout; visualize lists
		// what the canvas drew, which tests search for drawable/badge.
		Canvas canvas = new Canvas(Bitmap.createBitmap(badge.getWidth(), badge.getHeight(), Bitmap.Config.ARGB_8888));
		badge.draw(canvas);
		return ShadowCanvas.visualize(canvas);
	}

	/** Creates the SDK and waits for the service's answer, as an app that created it at start does. */
	private MyPermissionsSDK createSDK() throws Exception {
		MyPermissionsSDK sdk = MyPermissions.createSDK(application);
		// Draining waits for the state answer, so the caller sees the stored state.
		drain(sdk);
		return sdk;
	}

	@Test
	public void createSDKAsksTheServiceForTheStateAndStoresIt() throws Exception {
		// The example creates the SDK itself in onCreate; the test then fetches that instance.
		ActivityController<BadgeExampleActivity> controller = Robolectric.buildActivity(BadgeExampleActivity.class).setup();
		MyPermissionsSDK sdk = MyPermissions.getSDK_Instance();
		drain(sdk);
		// A second createSDK returns the same instance rather than a new one.
		assertSame(sdk, MyPermissions.createSDK(controller.get().getApplication()));
		assertEquals(BadgeState.Show, sdk.getBadgeState());
		// The state is stored by its enum name under this key, which aStoredStateSkipsTheQuestion
		// seeds.
		assertEquals("Show", preferences().getString("BadgeAB_TestState", null));
	}

	@Test
	public void aBadgeOfTheMinimumSizeOrMoreIsReportedShown() throws Exception {
		MyPermissionsSDK sdk = createSDK();
		MyPermissionsBadge badge = showBadge();
		// The image is the SDK's own drawable, and the drawn frame must contain it before the
		// shown event is sent.
		assertEquals(R.drawable.badge, shadowOf(badge.getDrawable()).getCreatedFromResId());
		assertTrue(drawFrame(badge).contains("drawable/badge"));
		assertEquals(List.of("badge"), received(sdk));
		assertEquals(List.of("onBadgeShown"), listenerCalls());
	}

	@Test
	public void aSmallerBadgeIsReportedWithItsDimensions() throws Exception {
		MyPermissionsSDK sdk = createSDK();
		ActivityController<BadgeExampleActivity> controller = Robolectric.buildActivity(BadgeExampleActivity.class).create();
		// The layout params are set between create and start so that the first layout already uses
		// 200 by 60 pixels; the label gives width first, then height.
		badge(controller).setLayoutParams(new FrameLayout.LayoutParams(200, 60));
		controller.start().resume().visible();
		drawFrame(badge(controller));
		assertEquals(List.of("bad_dimensions_200x60"), received(sdk));
		assertEquals(List.of("onBadgeFailedToBeShown"), listenerCalls());
	}

	@Test
	public void aClickOpensTheCertificationPageAndTheNextDrawReportsTheReturn() throws Exception {
		MyPermissionsSDK sdk = createSDK();
		MyPermissionsBadge badge = showBadge();

		badge.performClick();
		Intent intent = shadowOf(application).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The intent is read from the application's shadow because the link is opened from the
		// application context.
		assertEquals("https://developers.badgeservice.example/certification/" + PRODUCT + "?bta=close", intent.getDataString());
		assertEquals(List.of("badge", "click"), received(sdk));

		// Advances the main looper 1.5 s of fake time; the next draw after this wait is expected
		// to report the return.
		ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
		drawFrame(badge);
		assertEquals(List.of("badge", "click", "returned"), received(sdk));
		assertEquals(List.of("onBadgeShown", "onBadgeClick", "onReturnedToBadgeScreen"), listenerCalls());

		// A long click counts as one more click.
		badge.performLongClick();
		assertEquals(List.of("badge", "click", "returned", "click"), received(sdk));
	}

	@Test
	public void aSignInIsReportedAsAConversionWithTheService() throws Exception {
		MyPermissionsSDK sdk = createSDK();
		sdk.onUserSignedInWithService(LoginMethod.Email);
		assertEquals(List.of("convert/email"), received(sdk));
	}

	@Test
	public void aDebugRunSendsNothing() throws Exception {
		MyPermissionsSDK sdk = createSDK();
		// With the debug run on, the badge, the click and the sign-in that follow send nothing.
		sdk.setDebugRun(true);
		showBadge().performClick();
		sdk.onUserSignedInWithService(LoginMethod.Google);
		assertEquals(List.of(), received(sdk));
	}

	@Test
	public void aDebugSignedAppCannotLeaveTheDebugRun() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		// The certificate stored under the alias debug in this keystore becomes the app's signing
		// signature.
		try (FileInputStream in = new FileInputStream("target/debug.p12")) {
			keyStore.load(in, "changeit".toCharArray());
		}
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).signatures =
				new Signature[]{new Signature(keyStore.getCertificate("debug").getEncoded())};
		MyPermissionsSDK sdk = createSDK();
		// Turning the debug run off is refused for this signature, so nothing is sent.
		sdk.setDebugRun(false);
		assertTrue(((MyPermissionsSDK_Impl) sdk).isDebugRun());
		sdk.onUserSignedInWithService(LoginMethod.Email);
		assertEquals(List.of(), received(sdk));
	}

	@Test
	public void aMissingProductIdThrows() {
		// With no metadata, creation throws and leaves no instance set.
		shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName()).applicationInfo.metaData = null;
		assertThrows(RuntimeException.class, () -> MyPermissions.createSDK(application));
		assertNull(MyPermissions.getSDK_Instance());
	}

	@Test
	public void aStoredStateSkipsTheQuestion() throws Exception {
		// commit writes synchronously, so the value is in place before the SDK reads it.
		preferences().edit().putString("BadgeAB_TestState", "DontShow").commit();
		assertEquals(BadgeState.DontShow, createSDK().getBadgeState());
	}

	@Test
	public void withDontShowAClickDoesNothingAndEventsAreInvisible() throws Exception {
		// Overrides the table before the SDK asks its question.
		service.setShowBadge(PRODUCT, false);
		MyPermissionsSDK sdk = createSDK();
		assertEquals(BadgeState.DontShow, sdk.getBadgeState());
		MyPermissionsBadge badge = showBadge();
		// The badge is drawn without its image, and its events carry an _invisible suffix.
		assertFalse(drawFrame(badge).contains("drawable/badge"));
		badge.performClick();
		assertNull(shadowOf(application).getNextStartedActivity());
		sdk.onUserSignedInWithService(LoginMethod.Facebook);
		assertEquals(List.of("badge_invisible", "convert_invisible/facebook"), received(sdk));
	}

	@Test
	public void noAnswerOrABadAnswerGivesShow() throws Exception {
		// A fresh service holds no products and answers 404, and the state falls back to Show.
		replaceService(new BadgeService());
		assertEquals(BadgeState.Show, createSDK().getBadgeState());

		// A 200 answer that is not the expected JSON also gives Show.
		replaceService(new BadgeService() {
			@Override
			protected String answer(String productId) {
				return "<html>status: 0</html>";
			}
		});
		// Both the stored state and the singleton are cleared; otherwise the second createSDK
		// would reuse the first run's Show without asking.
		preferences().edit().clear().commit();
		forgetSDK();
		assertEquals(BadgeState.Show, createSDK().getBadgeState());
	}

	@Test
	public void theInstallIdIsMadeOnceAndKept() throws Exception {
		createSDK();
		String installId = preferences().getString("installid", null);
		// Only the length, 72 characters, is checked, not the format.
		assertEquals(72, installId.length());
		forgetSDK();
		// A new SDK over the same preferences reuses the id, and its later events carry that id,
		// which received() matches on.
		MyPermissionsSDK sdk = createSDK();
		assertEquals(installId, preferences().getString("installid", null));
		sdk.onUserSignedInWithService(LoginMethod.Twitter);
		assertEquals(List.of("convert/twitter"), received(sdk));
	}

	@Test
	public void theBadgesLookAndListenersCannotBeReplaced() {
		MyPermissionsBadge badge = new MyPermissionsBadge(application);
		// Every setter that could change the image or replace click handling throws, so the SDK's
		// drawable and click listeners stay in place.
		assertThrows(IllegalStateException.class, () -> badge.setImageResource(android.R.drawable.star_on));
		assertThrows(IllegalStateException.class, () -> badge.setImageDrawable(null));
		assertThrows(IllegalStateException.class, () -> badge.setOnClickListener(v -> { }));
		assertThrows(IllegalStateException.class, () -> badge.setOnLongClickListener(v -> true));
	}
}
