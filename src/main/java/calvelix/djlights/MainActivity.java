/*
 * Runs the single screen of a sound-driven torch light show. onCreate checks for a flash, then
 * builds a Utill that switches the torch and reports each switch through an ImageChangeHandler, so
 * the spotlight and spectrum images follow the torch. The sound button starts or cancels a
 * SoundCheckTask, which reads the microphone on a background thread and calls Utill. The on/off
 * button toggles the torch directly. Stopping the show can display an interstitial ad, and
 * onDestroy cancels the task and releases the camera.
 */
package calvelix.djlights;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    private InterstitialAd mInterstitialAd;

    private ImageView manView;
    private ImageView spotlight, spectrum;
    /**
     * Four images shared with the handler: indexes 0 to 2 are spectrum frames, and index 3 is the
     * play-button image shown while the show is stopped.
     */
    private Drawable[] spectrums;
    private Utill utill;
    private CameraManager cameraManager;
    private boolean hasFlash;
    private boolean isFlashOn;
    private ImageChangeHandler imageChangeHandler;

    private ImageButton soundBtn;
    /**
     * True from starting a SoundCheckTask until it is cancelled; the sound button toggles on it,
     * and the handler reads it to pick the idle image.
     */
    private boolean isSoundCheckStarted;
    private SoundCheckTask soundCheckTask;

    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 1;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 2;

    /**
     * Window in milliseconds within which a second Back press exits.
     */
    private final long FINISH_INTERVAL_TIME = 2000;
    private long backPressedTime = 0;
    /**
     * Flips on each "on" message, so successive beats alternate between two spectrum frames.
     */
    private boolean showFirstOnFrame = true;
    /**
     * Allows one interstitial per activity instance; it is cleared after the first ad is shown.
     */
    private boolean canShowAd = true;
    private RelativeLayout imageArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Permission requests are asynchronous, so the setup below runs before the user answers
        // the dialogs.
        checkSelfPermission();

        canShowAd = true;
        hasFlash = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        // Without a flash the rest of setup is skipped, leaving utill and the task null, which
        // onDestroy and onBackPressed allow for; tapping OK closes the screen.
        if (!hasFlash) {
            AlertDialog alert = new AlertDialog.Builder(MainActivity.this).create();
            alert.setTitle("Error");
            alert.setMessage("Sorry, your device doesn't support flash light!");
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            alert.show();

        } else {
            cameraManager = (CameraManager) getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
            isFlashOn = false;
            // Created on the main thread, so it uses that thread's looper and messages sent from
            // the background task are handled on the UI thread.
            imageChangeHandler = new ImageChangeHandler();
            utill = new Utill(cameraManager, imageChangeHandler);

            MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
            /* load fullpage adView */
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.front_banner_ad_unit_id));

            // Loading a fresh ad when one closes keeps an interstitial ready for the next stop.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                }
            });
            requestNewInterstitial();

            imageArea = findViewById(R.id.imagearea);
            final ImageButton onOffBtn = findViewById(R.id.button1);
            manView = findViewById(R.id.button3);
            // The man image's drawable is a frame animation that runs only while the show is on.
            final AnimationDrawable drawable = (AnimationDrawable) manView.getDrawable();
            spotlight = findViewById(R.id.spotlight);
            spectrum = findViewById(R.id.spectrum);

            spectrums = new Drawable[4];
            spectrums[0] = ContextCompat.getDrawable(this, R.drawable.spectrum1);
            spectrums[1] = ContextCompat.getDrawable(this, R.drawable.spectrum2);
            spectrums[2] = ContextCompat.getDrawable(this, R.drawable.spectrum3);
            spectrums[3] = ContextCompat.getDrawable(this, R.drawable.playbutton);

            onOffBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the torch by Utill's own on/off flag, independent of the sound task.
                    utill.turnOnOffFlashT();
                }
            });

            soundBtn = findViewById(R.id.button2);
            isSoundCheckStarted = false;

            soundBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first tap starts sampling and the dancing animation. The second tap
                    // cancels the task, forces the torch off and resets the spectrum to the play
                    // image.
                    if (!isSoundCheckStarted) {
                        soundCheckTask = new SoundCheckTask(utill);
                        soundCheckTask.execute();
                        isSoundCheckStarted = true;
                        drawable.start();

                    } else {
                        // cancel(true) interrupts the sampling thread; the task's onCancelled then
                        // stops the microphone.
                        soundCheckTask.cancel(true);
                        isSoundCheckStarted = false;
                        // The "off" message this sends is handled later, after isSoundCheckStarted
                        // is false, so the handler also settles on the play image.
                        utill.turnOffFlashT();
                        drawable.stop();
                        spectrum.setImageDrawable(spectrums[3]);
                        // The ad shows only if one has finished loading and none has yet been
                        // shown by this activity.
                        if (mInterstitialAd.isLoaded()&&canShowAd) {
                            mInterstitialAd.show();
                            canShowAd = false;
                        }
                    }
                }
            });

            spotlight.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Receives the "on" and "off" messages Utill sends on each torch switch and updates the
     * spotlight and spectrum to match.
     */
    public class ImageChangeHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reference comparison matches because Utill sends the same string literal, which Java
            // interns; any other object takes the off branch.
            if (msg.obj == "on") {
                spotlight.setVisibility(View.VISIBLE);
                if (showFirstOnFrame) {
                    spectrum.setImageDrawable(spectrums[1]);
                    showFirstOnFrame = false;
                } else {
                    spectrum.setImageDrawable(spectrums[2]);
                    showFirstOnFrame = true;
                }

            } else {
                spotlight.setVisibility(View.INVISIBLE);
                // While the show runs, an off beat shows the low frame; once stopped, it is
                // replaced by the play image.
                spectrum.setImageDrawable(spectrums[0]);
                if(!isSoundCheckStarted) {
                    spectrum.setImageDrawable(spectrums[3]);
                }
            }

        }
    }

    @Override
    public void onBackPressed() {
        long tempTime = System.currentTimeMillis();
        long intervalTime = tempTime - backPressedTime;
        // backPressedTime starts at 0, so the first press gives a huge interval and only shows the
        // toast. Example: presses at 10000 ms and 11500 ms give 1500, within 2000, so the second
        // press exits; a gap of 2500 restarts the window. The lower bound rejects a negative
        // interval if the clock moves back.
        if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
            // The task is null if the sound button was never used.
            if (soundCheckTask != null) {
                soundCheckTask.cancel(true);
            }
            super.onBackPressed();
        } else {
            backPressedTime = tempTime;
            Toast.makeText(getApplicationContext(), "Press Back Button again to Exit", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Stops the light show and frees the microphone and camera, as the screen is gone for good or
     * is rebuilt on a rotation with no control left for them.
     */
    @Override
    protected void onDestroy() {
        if (soundCheckTask != null) {
            soundCheckTask.cancel(true);
        }
        if (utill != null) {
            utill.releaseCamera();
        }
        super.onDestroy();
    }

    /**
     * Called at startup and whenever an interstitial closes.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Camera and microphone are requested separately, with distinct request codes. Both branches
     * of each rationale check make the same request, so no explanation is shown first.
     */
    private void checkSelfPermission() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            }
        }

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only the camera result is acted on. A grant re-runs the check, which asks again for
            // anything still missing; a denial or a cancelled request closes the screen.
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, go on with the remaining permission check
                    Log.d("onRequestPermissions", "OK");
                    checkSelfPermission();

                } else {
                    // permission denied, the app can't work without it
                    Toast.makeText(MainActivity.this,"권한을 동의해주셔야 이용이 가능합니다.", Toast.LENGTH_LONG).show();
                    finish();
                }
                return;
            }

            // Microphone results, and any other code, fall through with no action.
            default:
                break;
        }
    }
}
