/*
 * Drives OverriddenPlayer through Robolectric: each test starts a fresh resumed activity, calls
 * one group of its public methods (toasts, vibration, torch, rating and link dialogs, sharing,
 * location, heading), lets the main looper run whatever those calls posted, then reads the outcome
 * back from Robolectric's shadows of the system services, dialogs and started intents. The dialog
 * tests share helpers that fetch the newest dialog, check its texts and buttons, and click yes to
 * read the link it opens. The location tests also step the activity through pause and resume to
 * check when fixes are taken.
 */
package codx.unity.commons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;
import android.widget.Toast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * Starts OverriddenPlayer as Android does and calls its public methods as the game's scripts do.
 */
@RunWith(RobolectricTestRunner.class)
public class OverriddenPlayerTest {

    /**
     * Kept beside player so that tests can move the same activity through pause and resume after
     * setup.
     */
    private ActivityController<OverriddenPlayer> controller;
    private OverriddenPlayer player;

    @Before
    public void start() {
        // setup() runs create, start, post-create, resume and visible, so every test begins with
        // an activity in the state a running game would have.
        controller = Robolectric.buildActivity(OverriddenPlayer.class).setup();
        player = controller.get();
    }

    /**
     * Builds a fix the way a provider reports one: latitude and longitude in degrees, altitude in
     * metres, and the current time as its time stamp.
     */
    private static Location fix(String provider, double latitude, double longitude, double altitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAltitude(altitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /**
     * Runs the main looper first so that a dialog shown from posted work is already up; the result
     * is null when no dialog was shown, which aMalformedURLShowsNoDialog relies on.
     */
    private AlertDialog shownDialog() {
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checks each visible text and that the dialog can't be cancelled by back or an outside tap,
     * so one of its two buttons is the only way out.
     */
    private static void assertDialog(AlertDialog dialog, String title, String message, String yes, String no) {
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        assertEquals(yes, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(no, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /** Clicks the yes button and returns the link that it opens. */
    private String clickYes(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effect may be posted, so the looper runs before the started intent is read.
        ShadowLooper.idleMainLooper();
        // getNextStartedActivity takes the intent off the queue, so a later read in the same test
        // sees only newer starts.
        Intent intent = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void toastShowsTheTextWithItsLength() {
        // The boolean chooses the long duration; the one-argument form is expected to give the
        // short one.
        player.toastMessage("Level up", true);
        ShadowLooper.idleMainLooper();
        assertEquals("Level up", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        player.toastMessage("Saved");
        ShadowLooper.idleMainLooper();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void vibrateRunsForTheTimeAndThePattern() {
        Vibrator vibrator = (Vibrator) player.getSystemService(Context.VIBRATOR_SERVICE);
        // The shadow keeps only the latest request, so the single duration is checked before the
        // pattern call replaces it.
        player.vibrate(300);
        assertEquals(300, shadowOf(vibrator).getMilliseconds());

        // As Vibrator defines it, the pattern starts with a delay and then alternates on and off
        // times in milliseconds; repeat 1 loops back to index 1, the 100 ms on time.
        long[] pattern = {0, 100, 50, 200};
        player.vibrate(pattern, 1);
        assertArrayEquals(pattern, shadowOf(vibrator).getPattern());
        assertEquals(1, shadowOf(vibrator).getRepeat());
    }

    /** The camera that the player holds open for the torch, or null. */
    private Camera torchCamera() throws Exception {
        // Reads the player's private field cam by reflection, so the test depends on that exact
        // field name.
        Field cam = OverriddenPlayer.class.getDeclaredField("cam");
        cam.setAccessible(true);
        return (Camera) cam.get(player);
    }

    @Test
    public void toggleFlashTurnsTheTorchOnThenOffAndReleasesTheCamera() throws Exception {
        // The flash feature has to be declared, or toggleFlash opens no camera, as the next test
        // shows.
        shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);

        player.toggleFlash();
        Camera camera = torchCamera();
        // The first call is expected to open the camera, set torch mode and start the preview.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(shadowOf(camera).isPreviewing());

        // The second call is expected to release that same camera and clear the field.
        player.toggleFlash();
        assertTrue(shadowOf(camera).isReleased());
        assertNull(torchCamera());
    }

    @Test
    public void toggleFlashWithoutAFlashOpensNoCamera() throws Exception {
        shadowOf(player.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        player.toggleFlash();
        assertNull(torchCamera());
    }

    @Test
    public void rateAppAsksThenOpensTheStorePage() {
        // The arguments are title, message, yes text and no text, in the order assertDialog checks
        // them.
        player.rateApp("Enjoying it?", "Rate us", "Sure", "Later");
        AlertDialog dialog = shownDialog();
        assertDialog(dialog, "Enjoying it?", "Rate us", "Sure", "Later");

        // The store link carries the app's package name.
        assertEquals("market://details?id=codx.unity.commons", clickYes(dialog));
    }

    @Test
    public void emptyTextsFallBackToTheDefaults() {
        // Empty strings and null both fall back to built-in texts, except the title, which stays
        // empty.
        player.rateApp("", "", "", null);
        assertDialog(shownDialog(), "", "Please, take a few seconds to rate my app and make me know if you like it!", "Rate it!", "No, thanks");

        // With only a link given, the title becomes the link's host and the other texts are
        // defaults.
        player.openURL("https://example.org/page");
        assertDialog(shownDialog(), "example.org", "The app is about to open a link, are you sure you want to continue?", "Open link", "Cancel");
    }

    @Test
    public void openURLAsksWithTheHostThenOpensTheLink() {
        // The title is the host alone, with no path or query, while the whole link, query
        // included, is what gets opened.
        player.openURL("https://shop.example.com/items?id=4", "Visit the shop?", "Go", "Stay");
        AlertDialog dialog = shownDialog();
        assertDialog(dialog, "shop.example.com", "Visit the shop?", "Go", "Stay");

        assertEquals("https://shop.example.com/items?id=4", clickYes(dialog));

        // No dialog comes first here, so the intent is read at once without running the looper.
        player.openURLNoPrompt("https://example.org/news");
        assertEquals("https://example.org/news", shadowOf(player).getNextStartedActivity().getDataString());
    }

    @Test
    public void aMalformedURLShowsNoDialog() {
        // A string with no host is expected to be turned down before any dialog is built.
        player.openURL("no link here");
        assertNull(shownDialog());
    }

    @Test
    public void shareOpensAChooserOverPlainText() {
        // The arguments are the chooser title, the subject and the text.
        player.share("Share with", "High score", "I scored 900!");
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the send intent that does the work in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("High score", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I scored 900!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void localizationGivesTheLastKnownFixThenEachNewFix() {
        LocationManager lm = (LocationManager) player.getSystemService(Context.LOCATION_SERVICE);
        // A last known fix is set before starting so that the first reading can come from it
        // without waiting for an update.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.4, -3.7, 650));
        // Before startLocalization the reading is null, not zeros.
        assertNull(player.getGeolocation());

        player.startLocalization();
        ShadowLooper.idleMainLooper();
        // The array holds latitude, longitude and altitude; the 1e-9 tolerance only absorbs
        // floating-point rounding.
        assertArrayEquals(new double[]{40.4, -3.7, 650}, player.getGeolocation(), 1e-9);

        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 41.4, 2.2, 12));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new double[]{41.4, 2.2, 12}, player.getGeolocation(), 1e-9);

        // Stopping resets the reading to null.
        player.stopLocalization();
        ShadowLooper.idleMainLooper();
        assertNull(player.getGeolocation());
    }

    @Test
    public void aFixWhilePausedIsNotTakenAndOneAfterResumeIs() {
        LocationManager lm = (LocationManager) player.getSystemService(Context.LOCATION_SERVICE);
        player.startLocalization(1000, 5f);
        ShadowLooper.idleMainLooper();

        controller.pause();
        ShadowLooper.idleMainLooper();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 10, 20, 30));
        ShadowLooper.idleMainLooper();
        // Zeros, not null: localization is on, but no fix has been taken, because none was known
        // at start and the one sent while paused was dropped.
        assertArrayEquals(new double[]{0, 0, 0}, player.getGeolocation(), 1e-9);

        // After resume, updates are expected to flow again, so the next fix is taken.
        controller.resume();
        ShadowLooper.idleMainLooper();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 11, 21, 31));
        ShadowLooper.idleMainLooper();
        assertArrayEquals(new double[]{11, 21, 31}, player.getGeolocation(), 1e-9);
    }

    @Test
    public void withEveryProviderOffAScriptsStartLeavesLocalizationOff() throws Exception {
        LocationManager lm = (LocationManager) player.getSystemService(Context.LOCATION_SERVICE);
        // Every provider is turned off so that the start has no source at all.
        for (String provider : lm.getAllProviders()) {
            shadowOf(lm).setProviderEnabled(provider, false);
        }
        // The call comes from a worker thread, as a script's does; joining and then idling the
        // main looper lets anything it posted run before the check.
        Thread script = new Thread(() -> player.startLocalization());
        script.start();
        script.join();
        ShadowLooper.idleMainLooper();
        assertNull(player.getGeolocation());

        // Pause followed by resume must not switch localization on when the start had failed.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertNull(player.getGeolocation());
    }

    @Test
    public void headingFollowsTheOrientationSensor() {
        SensorManager sensorManager = (SensorManager) player.getSystemService(Context.SENSOR_SERVICE);
        // Robolectric offers no sensors by default; the orientation sensor is added so that
        // startSensor finds one.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensorManager).addSensor(orientation);

        player.startSensor();
        ShadowLooper.idleMainLooper();
        // Value 0 of an orientation event is the azimuth in degrees, which getSensor is expected
        // to return.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[]{123.5f, 0, 0}).build());
        assertEquals(123.5f, player.getSensor(), 0f);

        player.stopSensor();
        ShadowLooper.idleMainLooper();
        assertEquals(0f, player.getSensor(), 0f);
        // hasListener checks the player itself, so the player is the registered listener and
        // stopping must unregister it.
        assertFalse(shadowOf(sensorManager).hasListener(player));
    }

    @Test
    public void withoutAnOrientationSensorTheHeadingIsZero() {
        player.startSensor();
        ShadowLooper.idleMainLooper();
        // The event goes straight to onSensorChanged, past the sensor manager, and is still
        // expected to be ignored because no sensor was found at start.
        player.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION), new float[]{90f, 0, 0}).build());
        assertEquals(0f, player.getSensor(), 0f);
    }
}
