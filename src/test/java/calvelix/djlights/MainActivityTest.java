/*
 * Drives MainActivity under Robolectric and checks its screen, permission requests, torch, ads and
 * microphone show. Flash support is set on the shadow package manager and camera manager before
 * each activity is built. The fake microphone source installed in setUp hands each read to the
 * test through two semaphores, so feed() can step the background sound task one buffer at a time
 * and run the main looper after each. Tests then read the torch, spotlight visibility, spectrum
 * image and private activity fields by reflection.
 */
package calvelix.djlights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can call recreate() on the same activity, as a rotation would.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    // The microphone: each read waits for a level from feed(), so the test steps SoundCheckTask.
    private final Semaphore atRead = new Semaphore(0);
    /**
     * Released once per fed level; both semaphores start at zero, so the task's first read blocks
     * until the test feeds it.
     */
    private final Semaphore permit = new Semaphore(0);
    /**
     * Volatile because the test thread writes it and the task's thread reads it.
     */
    private volatile short level;
    /**
     * The last AudioRecord the activity built, captured by the provider so awaitMicrophoneStopped
     * can poll its state.
     */
    private volatile AudioRecord record;

    @Before
    public void setUp() {
        // The provider runs for each AudioRecord created, and this test class installs it afresh
        // before every test.
        ShadowAudioRecord.setSourceProvider(audioRecord -> {
            record = audioRecord;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    // Signals that the task has reached a read, before it blocks, so the test
                    // knows the previous buffer was fully handled.
                    atRead.release();
                    short value;
                    try {
                        permit.acquire();
                        value = level;
                    } catch (InterruptedException cancelled) {
                        value = 0;
                    }
                    // Every sample in the requested range gets the same level, so feed(10000)
                    // makes the whole buffer read 10000.
                    Arrays.fill(data, offset, offset + size, value);
                    return size;
                }
            };
        });
    }

    /** A task left blocked at a read by a failed test would hold up the tasks of the next ones. */
    @After
    public void cancelSound() throws Exception {
        if (activity != null && field("soundCheckTask") != null) {
            ((AsyncTask<?, ?, ?>) field("soundCheckTask")).cancel(true);
        }
    }

    private void start(boolean flash) {
        start(flash, flash);
    }

    /** flash is the device's flash feature; cameraFlash is what its one camera, "0", reports. */
    private void start(boolean flash, boolean cameraFlash) {
        // Set before the activity is built, because the flash check runs during setup, as the
        // no-flash dialog test shows.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        if (flash) {
            // Without the flash feature no camera is registered at all.
            CameraCharacteristics camera = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(camera).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, cameraFlash);
            shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", camera);
        }
        // setup() runs create, start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void idle() {
        // Runs posted main-thread work such as click handlers and the task's progress updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private boolean torch() {
        return shadowOf(app.getSystemService(CameraManager.class)).getTorchMode("0");
    }

    private int frame() {
        // Compares by the drawable resource the image was inflated from, matched against
        // R.drawable ids.
        return shadowOf(((ImageView) activity.findViewById(R.id.spectrum)).getDrawable()).getCreatedFromResId();
    }

    private int spotlight() {
        return activity.findViewById(R.id.spotlight).getVisibility();
    }

    private AnimationDrawable figure() {
        return (AnimationDrawable) ((ImageView) activity.findViewById(R.id.button3)).getDrawable();
    }

    private Object field(String name) throws Exception {
        Field field = MainActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    private void startSound() throws Exception {
        start(true);
        click(R.id.button2);
        // Waits for the task's first read; the five-second bound makes a hung task fail the test
        // instead of blocking it.
        assertTrue(atRead.tryAcquire(5, TimeUnit.SECONDS));
    }

    /** One microphone buffer a level: SoundCheckTask reads it, switches, and waits at the next read. */
    private void feed(int... levels) throws Exception {
        for (int value : levels) {
            // Values up to 10000 fit a short unchanged.
            level = (short) value;
            permit.release();
            // The next read means the task has handled this buffer, so idling now applies its
            // update to the screen.
            assertTrue(atRead.tryAcquire(5, TimeUnit.SECONDS));
            idle();
        }
    }

    private void stopSound() throws Exception {
        click(R.id.button2);
        awaitMicrophoneStopped();
    }

    private void awaitMicrophoneStopped() throws Exception {
        // Polls for up to 500 times 10 ms, five seconds, idling each round so stop work posted to
        // the main thread can run.
        for (int i = 0; i < 500 && record.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
    }

    @Test
    public void startWithFlashWiresTheScreenAndAsksForPermissions() throws Exception {
        start(true);
        assertTrue(activity.findViewById(R.id.button1).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.button2).hasOnClickListeners());
        assertFalse(figure().isRunning());
        assertEquals(View.INVISIBLE, spotlight());
        assertNotNull(activity.findViewById(R.id.adView).getBackground());
        // The interstitial is already loaded once setup ends.
        assertTrue(((InterstitialAd) field("mInterstitialAd")).isLoaded());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Collections.singletonList(android.Manifest.permission.RECORD_AUDIO),
                Arrays.asList(request.requestedPermissions));
        // Request code 2 goes with the microphone permission.
        assertEquals(2, request.requestCode);
    }

    @Test
    public void startWithoutFlashShowsErrorAndOkFinishes() {
        start(false);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(dialog).getTitle().toString());
        assertEquals("Sorry, your device doesn't support flash light!", shadowOf(dialog).getMessage().toString());
        // The dialog alone does not finish the activity; only its OK button does.
        assertFalse(activity.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void torchButtonTogglesTorchAndImages() {
        start(true);
        click(R.id.button1);
        assertTrue(torch());
        assertEquals(View.VISIBLE, spotlight());
        // Torch on shows the spotlight and the spectrum2 frame; torch off restores the play
        // button.
        assertEquals(R.drawable.spectrum2, frame());
        click(R.id.button1);
        assertFalse(torch());
        assertEquals(View.INVISIBLE, spotlight());
        assertEquals(R.drawable.playbutton, frame());
    }

    @Test
    public void torchButtonWithNoFlashCameraOnlyMovesImages() {
        // The flash feature is present but camera 0 reports no flash unit: the spotlight still
        // appears, and the torch is not checked.
        start(true, false);
        click(R.id.button1);
        assertEquals(View.VISIBLE, spotlight());
    }

    @Test
    public void soundStartDrivesTorchByBeats() throws Exception {
        startSound();
        assertTrue(figure().isRunning());
        // 100 stays off; a following 10000 switches on.
        feed(100);
        assertFalse(torch());
        feed(10000);
        assertTrue(torch());
        assertEquals(View.VISIBLE, spotlight());
        assertEquals(R.drawable.spectrum2, frame());
        // A second loud buffer keeps the torch on and moves the frame to spectrum3.
        feed(10000);
        assertTrue(torch());
        assertEquals(R.drawable.spectrum3, frame());
        feed(100);
        assertFalse(torch());
        assertEquals(View.INVISIBLE, spotlight());
        assertEquals(R.drawable.spectrum1, frame());
        // A rotation rebuilds the screen: the old one's show must not go on with no control left.
        feed(10000);
        assertTrue(torch());
        controller.recreate();
        // Polls the old activity's record, which must stop once that activity is destroyed.
        awaitMicrophoneStopped();
        assertFalse(torch());
    }

    @Test
    public void soundStopCancelsTaskAndShowsInterstitialOnce() throws Exception {
        startSound();
        feed(100, 10000);
        assertTrue(torch());
        // The torch and images switch back as soon as the click is handled, before the microphone
        // stops.
        click(R.id.button2);
        assertFalse(torch());
        assertFalse(figure().isRunning());
        assertEquals(R.drawable.playbutton, frame());
        awaitMicrophoneStopped();
        // Stopping also releases the record, leaving it uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertEquals(R.drawable.playbutton, frame());
        // After the stop the canShowAd field is false and the interstitial is loaded.
        assertFalse((Boolean) field("canShowAd"));
        assertTrue(((InterstitialAd) field("mInterstitialAd")).isLoaded());
    }

    @Test
    public void backTwiceWithinTwoSecondsCancelsAndLeaves() throws Exception {
        startSound();
        // The first Back only warns; the second within two seconds finishes and stops the
        // microphone.
        activity.onBackPressed();
        assertEquals("Press Back Button again to Exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        awaitMicrophoneStopped();
    }

    @Test
    public void cameraGrantGoesOnToAudioAndRefusalFinishes() {
        // With audio already granted, the first request is for the camera, code 1.
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        start(true);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(android.Manifest.permission.RECORD_AUDIO);
        // A camera grant while audio is denied leads on to the audio request, code 2.
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        // An audio refusal alone does not finish the activity.
        assertFalse(activity.isFinishing());
        activity.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A camera refusal shows this toast text and finishes.
        assertEquals("권한을 동의해주셔야 이용이 가능합니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thresholdComesFromTheLastElevenReadings() throws Exception {
        startSound();
        // These eleven readings keep 10000 in the window, so the final 2000 stays off. The next
        // 2000 pushes 10000 out of the last eleven, and 2000 then switches on.
        feed(10000, 100, 100, 100, 100, 100, 100, 100, 100, 100, 2000);
        assertFalse(torch());
        feed(2000);
        assertTrue(torch());
        stopSound();
    }

    @Test
    public void readingsOfSixtyOrLessNeverSwitchOn() throws Exception {
        startSound();
        // 0 and 60 stay off; 61 is the first level that switches on.
        feed(0, 60);
        assertFalse(torch());
        feed(61);
        assertTrue(torch());
        stopSound();
    }

    @Test
    public void dropOfMoreThanThirtyPercentSwitchesOff() throws Exception {
        startSound();
        // 7000 is exactly thirty percent below 10000 and keeps the torch on. 4500 is more than
        // thirty percent below both 7000 and 10000 and switches it off.
        feed(100, 10000, 7000);
        assertTrue(torch());
        feed(4500);
        assertFalse(torch());
        stopSound();
    }

    @Test
    public void maxAndMinScanTheWholeList() {
        // The maximum, 9, and the minimum, -2, sit in the middle of the list, so a scan of only
        // the first or last element would miss them.
        ArrayList<Integer> list = new ArrayList<>(Arrays.asList(3, 9, -2, 5));
        assertEquals(9, Utill.getMax(list));
        assertEquals(-2, Utill.getMin(list));
    }
}
