/*
 * Gates entry into the app on runtime permissions. onCreate shows a blank ImageView and calls
 * hasPermission. When every listed permission is already held, or the device runs below API 23, it
 * opens SplashActivity and finishes at once. Otherwise requestPermission shows the system prompt,
 * and onRequestPermissionsResult runs hasPermission again: full success opens HomeActivity, while
 * any denial just finishes the activity. The permission constants are shared by the check and the
 * request, so both lists must change together.
 */
package com.prinotra.smart;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

/**
 * Main Activity
 *
 * @brief Permission check behavior
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions; the result callback never compares it and instead
     * checks every permission again directly.
     */
    private static final int PERMISSIONS_REQUEST = 1;

    /**
     * Each permission here must appear both in hasPermission and in the requestPermissions array;
     * one that is checked but never requested would make hasPermission fail on every run.
     */
    private static final String PERMISSION_CAMERA = Manifest.permission.CAMERA;
    private static final String PERMISSION_BLUETOOTH = Manifest.permission.BLUETOOTH;
    private static final String PERMISSION_BLUETOOTH_ADMIN = Manifest.permission.BLUETOOTH_ADMIN;
    private static final String PERMISSION_WAKE_LOCK = Manifest.permission.WAKE_LOCK;
    private static final String PERMISSION_INTERNET = Manifest.permission.INTERNET;
    private static final String PERMISSION_MODIFY_AUDIO_SETTINGS = Manifest.permission.MODIFY_AUDIO_SETTINGS;
    private static final String PERMISSION_VIBRATE = Manifest.permission.VIBRATE;
    private static final String PERMISSION_ACCESS_WIFI_STATE = Manifest.permission.ACCESS_WIFI_STATE;
    private static final String PERMISSION_ACCESS_NETWORK_STATE = Manifest.permission.ACCESS_NETWORK_STATE;
    private static final String PERMISSION_ACCESS_COARSE_LOCATION = Manifest.permission.ACCESS_COARSE_LOCATION;
    private static final String PERMISSION_ACCESS_FINE_LOCATION = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String PERMISSION_READ_PHONE_STATE = Manifest.permission.READ_PHONE_STATE;
    private static final String PERMISSION_READ_EXTERNAL_STORAGE = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private static final String PERMISSION_RECORD_AUDIO = Manifest.permission.RECORD_AUDIO;
    private static final String PERMISSION_CHANGE_WIFI_STATE = Manifest.permission.CHANGE_WIFI_STATE;

    /**
     * Blank placeholder content view; no drawable is set on it in this class, so the recycle in
     * onDestroy ends in its catch block.
     */
    ImageView mImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getString(R.string.app_name));

        mImageView = new ImageView(getApplicationContext());
        setContentView(mImageView);

        // On a fresh install at API 23 or later this branch runs, and the activity stays open
        // behind the system dialog until onRequestPermissionsResult finishes it.
        if(hasPermission() == false)
        {
            requestPermission();
        }
        else
        {
            // Starts with permissions already granted go through SplashActivity, whereas the path
            // after the prompt goes straight to HomeActivity.
            startActivity(new Intent(getApplicationContext(), SplashActivity.class));
            // Finishing removes this gate from the back stack, so Back from the next screen does
            // not return here.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Any failure here, such as a null or non-bitmap drawable, is swallowed so super.onDestroy
        // always runs.
        try {
            BitmapDrawable bitmap = ((BitmapDrawable) mImageView.getDrawable());
            bitmap.getBitmap().recycle();
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    private boolean hasPermission() {
        // Below API 23 permissions are granted at install, so the result is true without any
        // check; otherwise && stops at the first permission that is not granted.
        return  ( Build.VERSION.SDK_INT < 23 ||
                (
                        checkSelfPermission(PERMISSION_CAMERA) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_WAKE_LOCK) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_INTERNET) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_MODIFY_AUDIO_SETTINGS) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_VIBRATE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_CHANGE_WIFI_STATE) == PackageManager.PERMISSION_GRANTED &&
                                checkSelfPermission(PERMISSION_RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                ));
    }

    private void requestPermission() {
        // requestPermissions only exists from API 23; below that the call is skipped, which
        // matches hasPermission returning true there.
        if ( Build.VERSION.SDK_INT >= 23 )
            requestPermissions(new String[]{PERMISSION_CAMERA,
                                            PERMISSION_WRITE_EXTERNAL_STORAGE,
                                            PERMISSION_RECORD_AUDIO,
                                            PERMISSION_BLUETOOTH,
                                            PERMISSION_BLUETOOTH_ADMIN,
                                            PERMISSION_WAKE_LOCK,
                                            PERMISSION_INTERNET,
                                            PERMISSION_MODIFY_AUDIO_SETTINGS,
                                            PERMISSION_VIBRATE,
                                            PERMISSION_ACCESS_WIFI_STATE,
                                            PERMISSION_ACCESS_NETWORK_STATE,
                                            PERMISSION_ACCESS_COARSE_LOCATION,
                                            PERMISSION_ACCESS_FINE_LOCATION,
                                            PERMISSION_READ_PHONE_STATE,
                                            PERMISSION_READ_EXTERNAL_STORAGE,
                                            PERMISSION_RECORD_AUDIO,
                                            PERMISSION_CHANGE_WIFI_STATE
                    }, PERMISSIONS_REQUEST );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // grantResults is not read; hasPermission is evaluated again, so the outcome depends only
        // on the current grant state of every listed permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (hasPermission() == true) {
            startActivity(new Intent(getApplicationContext(), HomeActivity.class));
        }
        // Runs in both cases, so denying any single permission closes this screen without opening
        // another.
        finish();
    }
}
