/*
 * Extends the Unity player activity with device services that game code can call: toasts,
 * vibration, a torch, confirmation dialogs that open the store page or a web link, a share
 * chooser, location tracking and an orientation heading. Work that touches dialogs, listeners or
 * most system services is posted with runOnUiThread, so it happens on the UI thread after the
 * calling method has returned. Location and heading are kept in fields that the listener callbacks
 * write and getGeolocation and getSensor read, returning null or 0 while the matching flag is off.
 * The useLocalization and sensing flags also tell onPause and onResume whether to unregister and
 * re-register the listeners. Most public methods catch and discard exceptions, so their failures
 * are silent to the caller.
 */
package codx.unity.commons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.net.URL;
import java.util.List;

public class OverriddenPlayer extends UnityPlayerActivity implements LocationListener, SensorEventListener {
    // Variables
    
    // Flashlight
    private Camera cam = null;
    // Localization
    private LocationManager lm;
    /**
     * Chosen by getBestProvider in startLocalization and reused by onResume when it requests
     * updates again.
     */
    private String provider;
    /**
     * Set before the update request and reset if that request throws, so it stays true only while
     * updates are registered; it gates getGeolocation and the pause and resume handling.
     */
    private boolean useLocalization = false;
    /**
     * Minimum time between location updates in milliseconds, passed as minTime to
     * requestLocationUpdates.
     */
    private long updateInterval = 400L;
    /**
     * Minimum movement in metres before a new update is delivered.
     */
    private float updateDistance = 1f;
    /**
     * Holds latitude, longitude and altitude in that order, and stays at zeros until a last known
     * fix or an update arrives.
     */
    private double[] location = new double[]{0, 0, 0};
    // Orientation sensor
    private SensorManager sensorManager;
    /**
     * True only after an orientation sensor was found and registered in startSensor.
     */
    private boolean sensing = false;
    /**
     * Last azimuth from the orientation sensor, in degrees.
     */
    private float heading = 0f;
    // Vibration
    private Vibrator vib;
    
    // Methods
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
    }
    
    public void onPause() {
        // Captured because inside the anonymous Runnable `this` refers to the Runnable, while the
        // listener to remove is the activity.
        final LocationListener listener = this;
        // The flags are left set here on purpose, so onResume knows which listeners to register
        // again.
        runOnUiThread(new Runnable(){
            public void run(){
                if (useLocalization && lm != null) {
                    lm.removeUpdates(listener);
                }
                if (sensing && sensorManager != null) {
                    sensorManager.unregisterListener(OverriddenPlayer.this);
                }
            }
        });
        super.onPause();
    }
    
    public void onResume(){
        super.onResume();
        final LocationListener listener = this;
        runOnUiThread(new Runnable(){
            public void run() {
                if (useLocalization && lm != null) {
                    lm.requestLocationUpdates(provider, updateInterval, updateDistance, listener);
                }
                if (sensing && sensorManager != null) {
                    // Takes the first orientation sensor; the list is non-empty here because
                    // sensing only becomes true after startSensor found one.
                    sensorManager.registerListener(OverriddenPlayer.this, sensorManager.getSensorList(Sensor.TYPE_ORIENTATION).get(0), SensorManager.SENSOR_DELAY_NORMAL);
                }
            }
        });
    }
    
    public void toastMessage(final String s, final boolean longToast) {
        try {
            final Context context = this;
            runOnUiThread(new Runnable(){
                public void run() {
                    Toast.makeText(context, s, longToast ? Toast.LENGTH_LONG:Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    public void toastMessage(String s) {
        toastMessage(s, false);
    }
    
    
    // Vibration
    public void vibrate(long milliseconds) {
        try {
            // Devices without a vibrator skip the call and nothing happens.
            if (vib.hasVibrator()) {
                vib.vibrate(milliseconds);
            }
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    /**
     * The pattern alternates off and on durations in milliseconds, starting with a delay; repeat
     * is the index to loop from, or -1 to play once. For example {0, 200, 100, 200} with -1 buzzes
     * twice for 200 ms with a 100 ms gap.
     */
    public void vibrate(long[] pattern, int repeat) {
        try {
            if (vib.hasVibrator()) {
                vib.vibrate(pattern, repeat);
            }
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    
    // Flashlight
    public void toggleFlash() {
        // Whether cam is null is the toggle state: null means the torch is off.
        PackageManager pm = getPackageManager();
        final boolean hasCameraFlash = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        try {
            if (hasCameraFlash) {
                if (cam == null) {
                    // Opens the default camera and keeps it open; the preview must run for the
                    // torch mode to stay lit.
                    cam = Camera.open();
                    Parameters p = cam.getParameters();
                    p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    cam.setParameters(p);
                    cam.startPreview();
                }
                else {
                    // Releasing and clearing cam lets the next call open the camera again and turn
                    // the torch back on.
                    cam.stopPreview();
                    cam.release();
                    cam = null;
                }
            }
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    
    // Rate app
    public void rateApp(final String title, final String text, final String yesTxt, final String noTxt) {
        try {
            final Activity c = this;
            runOnUiThread(new Runnable(){
                public void run() {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
                    if (title != null && title.length() > 0) {
                        alertBuilder.setTitle(title);
                    }
                    // A null or empty argument falls back to the built-in text; the same rule
                    // applies to the button labels.
                    alertBuilder.setMessage((text != null && text.length() > 0) ? text : "Please, take a few seconds to rate my app and make me know if you like it!");
                    alertBuilder.setPositiveButton(yesTxt != null && yesTxt.length() > 0 ? yesTxt : "Rate it!", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Calls the no-argument overload, which opens the store page
                                // directly.
                                rateApp();
                            }
                    });
                    alertBuilder.setNegativeButton(noTxt != null && noTxt.length() > 0 ? noTxt : "No, thanks", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                    });
                    // Not cancelable, so the back key or an outside touch cannot dismiss it; the
                    // user must press one of the two buttons.
                    alertBuilder.setCancelable(false);
                    alertBuilder.create().show();
                }
            });
        }
        catch (Exception e) {
        	// Do nothing
        }
    }
    
    public void rateApp() {
        try {
            String url = "market://details?id=" + this.getPackageName();
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NO_HISTORY keeps the opened activity off the back stack once the user leaves it, and
            // NEW_DOCUMENT shows it as its own entry in recents.
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            rateIntent.addFlags(flags);
            startActivity(rateIntent);
        }
        catch (Exception e) {
        	// Do nothing
        }
    }
    
    
    // Open URL
    public void openURL(final String url, final String text, final String yesTxt, final String noTxt) {
        try {
            final Activity c = this;
            runOnUiThread(new Runnable(){
                public void run() {
                    try {
                        URL parsedUrl = new URL(url);
                        String domain = parsedUrl.getHost();
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(c);
                        alertBuilder.setTitle(domain);
                        alertBuilder.setMessage((text != null && text.length() > 0) ? text : "The app is about to open a link, are you sure you want to continue?");
                        alertBuilder.setPositiveButton(yesTxt != null && yesTxt.length() > 0 ? yesTxt : "Open link", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    openURLNoPrompt(url);
                                }
                        });
                        alertBuilder.setNegativeButton(noTxt != null && noTxt.length() > 0 ? noTxt : "Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                        });
                        alertBuilder.setCancelable(false);
                        alertBuilder.create().show();
                    }
                    catch (Exception e) {
                    	// Do nothing
                    }
                }
            });
        }
        catch (Exception e) {
        	// Do nothing
        }
    }
    
    public void openURL(String url) {
        // Null texts select the default message and button labels.
        openURL(url, null, null, null);
    }
    
    public void openURLNoPrompt(String url) {
        try {
            // Unlike openURL, nothing is parsed with java.net.URL here, so any URI an installed
            // activity can handle is opened without a prompt.
            Intent urlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
            urlIntent.addFlags(flags);
            startActivity(urlIntent);
        }
        catch (Exception e) {
        	// Do nothing
        }
    }
    
    
    // Share
    public void share(final String title, final String subject, final String text) {
        // Runs on the calling thread and has no try block, so a failure in startActivity reaches
        // the caller.
        Intent i = new Intent(android.content.Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        i.putExtra(android.content.Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(i, title));
    }
    
    
    // Localization
    public void startLocalization() {
        // The defaults match the initial values of updateInterval and updateDistance.
        startLocalization(400, 1f);
    }
    
    public void startLocalization(final long interval, final float distance) {
        try {
            if (!useLocalization) {
                final LocationListener listener = this;
                runOnUiThread(new Runnable(){
                    public void run() {
                        // An empty Criteria with enabledOnly true picks the best provider that is
                        // currently enabled.
                        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        Criteria criteria = new Criteria();
                        provider = lm.getBestProvider(criteria, true);
                        updateInterval = interval;
                        updateDistance = distance;
                        useLocalization = true;
                        if (lm != null) {
                            try {
                                lm.requestLocationUpdates(provider, updateInterval, updateDistance, listener);
                            } catch (Exception e) {
                                // No enabled provider or no location permission: localization stays off
                                useLocalization = false;
                                return;
                            }
                            // Seeds location from the last known fix so getGeolocation has a value
                            // before the first onLocationChanged arrives.
                            Location l = lm.getLastKnownLocation(provider);
                            // No fix may be known yet
                            if (l != null) {
                                location[0] = l.getLatitude();
                                location[1] = l.getLongitude();
                                location[2] = l.getAltitude();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    public void stopLocalization() {
        try {
            final LocationListener listener = this;
            runOnUiThread(new Runnable(){
                public void run() {
                    if (useLocalization && lm != null) {
                        lm.removeUpdates(listener);
                    }
                    // Clearing lm means the next startLocalization fetches the service and picks a
                    // provider again.
                    lm = null;
                    useLocalization = false;
                    location[0] = 0;
                    location[1] = 0;
                    location[2] = 0;
                }
            });
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    public double[] getGeolocation() {
        // Returns the live field rather than a copy, so the caller sees later updates written into
        // the same array.
        return useLocalization ? location:null;
    }
    
    
    // Orientation sensor
    public void startSensor() {
        try {
            if (!sensing) {
                final SensorEventListener listener = this;
                runOnUiThread(new Runnable(){
                    public void run(){
                        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
                        // Empty on devices without an orientation sensor; sensing then stays false
                        // and getSensor keeps returning 0.
                        List<Sensor> list = sensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
                        if (list.size() > 0) {
                            sensorManager.registerListener(listener, list.get(0), SensorManager.SENSOR_DELAY_NORMAL);
                            sensing = true;
                        }
                        else {
                            sensing = false;
                        }
                    }
                });
            }
        }
        catch (Exception e) {
        	// Do nothing
        }
    }
    
    /**
     * Unregisters whenever a manager exists, without checking sensing, and the heading field keeps
     * its last value.
     */
    public void stopSensor() {
        try {
            final SensorEventListener listener = this;
            runOnUiThread(new Runnable(){
                public void run(){
                    if (sensorManager != null) {
                        sensorManager.unregisterListener(listener);
                    }
                    sensing = false;
                }
            });
        }
        catch (Exception e) {
        	// Do nothing
        }
    }
    
    public float getSensor() {
        // Returns 0 while the sensor is off, the same value a heading of north gives.
        return sensing ? heading:0f;
    }
    
    
    // Event handlers
    
    // Localization
    public void onLocationChanged(Location newLocation) {
        try {
            // Overwrites the three entries in place, so an array already returned by
            // getGeolocation sees the new values.
            location[0] = newLocation.getLatitude();
            location[1] = newLocation.getLongitude();
            location[2] = newLocation.getAltitude();
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    /**
     * Provider changes are ignored; the chosen provider stays in use until stopLocalization and a
     * new startLocalization.
     */
    public void onProviderDisabled(String provider) {
    
    }
    
    public void onProviderEnabled(String provider) {

    }
    
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    
    // Orientation sensor
    public void onSensorChanged(SensorEvent event) {
        try {
            // For the orientation sensor, values[0] is the azimuth in degrees from magnetic north.
            heading = event.values[0];
        } catch (Exception e) {
        	// Do nothing
        }
    }
    
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    
    }
}
