/*
 * Switches the phone's torch through one of two paths chosen at construction. On Android M and
 * later it sets torch mode on the first camera id that reports a flash. Below M it opens the
 * legacy Camera, swaps between two prebuilt parameter sets, and starts and stops preview. The
 * public T methods dispatch on checkVersion, and every switch, even without a usable camera, sends
 * an "on" or "off" message to the activity's ImageChangeHandler so the images follow. Static
 * helpers compute the average, maximum and minimum of an integer list.
 */
package calvelix.djlights;

import android.annotation.TargetApi;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

public class Utill {
    private CameraManager cameraManager;
    private String selectedCameraId;
    private boolean isFlashOn;
    private MainActivity.ImageChangeHandler imageChangeHandler;
    /**
     * Chooses the camera path by API level and prepares it once; checkVersion then fixes which
     * private methods the public switches call.
     */
    public Utill(CameraManager cameraManager, MainActivity.ImageChangeHandler imageChangeHandler) {
        this.cameraManager = cameraManager;
        isFlashOn = false;
        this.imageChangeHandler = imageChangeHandler;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getCamera();
            checkVersion = false;

        } else {
            this.initCamera();
            checkVersion = true;

        }
    }

    private Camera camera;
    private Camera.Parameters paramsOn, paramsOff;

    private boolean checkVersion;

    public void turnOnFlashT() {
        if (checkVersion) {
            turnOnFlash();
        } else {
            turnOnFlashVersion();
        }
    }

    public void turnOffFlashT() {
        if (checkVersion) {
            turnOffFlash();
        } else {
            turnOffFlashVersion();
        }
    }

    public void turnOnOffFlashT() {
        if (checkVersion) {
            turnOnOffFlash();
        } else {
            turnOnOffFlashVersion();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void initCamera() {
        try {
            // Returns on the first camera that reports a flash. If none does, or the list can't be
            // read, selectedCameraId stays null and torch calls are skipped.
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics c = cameraManager.getCameraCharacteristics(id);
                Boolean flashAvailable = c.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (flashAvailable) {
                    selectedCameraId = id;
                    return;
                }
            }

        } catch (CameraAccessException e) {
            Log.e("Utill.initCamera()", e.getMessage());
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void turnOnFlash() {
        try {
            // With no camera that reports a flash there is no id, and the call would throw.
            if (selectedCameraId != null) {
                cameraManager.setTorchMode(selectedCameraId, true);
                // isFlashOn changes only after the call succeeds, so a failed switch leaves the
                // toggle's next direction unchanged.
                isFlashOn = true;
            }
        } catch (CameraAccessException e) {
            Log.e("Utill.turnOnFlash()", e.getMessage());
        }

        Message msg = imageChangeHandler.obtainMessage();
        msg.obj = "on";
        imageChangeHandler.sendMessage(msg);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void turnOffFlash() {
        try {
            if (selectedCameraId != null) {
                cameraManager.setTorchMode(selectedCameraId, false);
                isFlashOn = false;
            }
        } catch (CameraAccessException e) {
            Log.e("Utill.turnOffFlash()", e.getMessage());
        }

        Message msg = imageChangeHandler.obtainMessage();
        msg.obj = "off";
        imageChangeHandler.sendMessage(msg);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void turnOnOffFlash() {
        // Direction comes from isFlashOn, so with no camera id it stays false and each tap sends
        // another "on" message.
        if (isFlashOn) {
            turnOffFlash();
        } else {
            turnOnFlash();
        }
    }

    private void turnOnFlashVersion() {
        // camera is null when it could not be opened, or once it is released.
        if (camera != null) {
            // Applies the prebuilt torch parameters and then starts preview; the off path applies
            // the off parameters and then stops preview.
            camera.setParameters(paramsOn);
            camera.startPreview();
            isFlashOn = true;
        }

        Message msg = imageChangeHandler.obtainMessage();
        msg.obj = "on";
        imageChangeHandler.sendMessage(msg);
    }

    private void turnOffFlashVersion() {
        if (camera != null) {
            camera.setParameters(paramsOff);
            camera.stopPreview();
            isFlashOn = false;
        }

        Message msg = imageChangeHandler.obtainMessage();
        msg.obj = "off";
        imageChangeHandler.sendMessage(msg);
    }

    private void getCamera() {
        if (camera == null) {
            try {
                // If opening fails, camera stays null and the parameter sets are never built, so
                // the torch switches only update the images.
                camera = Camera.open();
                paramsOn = camera.getParameters();
                paramsOn.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                paramsOff = camera.getParameters();
                paramsOff.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            } catch (RuntimeException e) {
                Log.e("Failed to Open. Error: ", e.getMessage());
            }
        }
    }

    /**
     * Frees the legacy camera for other apps. Called when the screen is destroyed.
     */
    public void releaseCamera() {
        if (camera != null) {
            // Once it is nulled, later switches skip the hardware and only update the images.
            camera.release();
            camera = null;
        }
    }

    private void turnOnOffFlashVersion() {
        if (isFlashOn) {
            turnOffFlashVersion();
        } else {
            turnOnFlashVersion();
        }
    }

    /**
     * The list must be non-empty, since an empty list divides by zero. Integer division truncates,
     * so 1 and 2 give 1.
     */
    public static int getAvg(ArrayList<Integer> list) {
        int sum = 0;
        for (int num : list) {
            sum += num;
        }
        return sum / list.size();
    }

    public static int getMax(ArrayList<Integer> list) {
        // Seeding from the first element needs a non-empty list, as get(0) throws on an empty one.
        // SoundCheckTask adds a reading before calling, so its window is never empty.
        int max = list.get(0);
        for(int num:list) {
            if(num>max){
                max = num;
            }
        }
        return max;
    }

    public static int getMin(ArrayList<Integer> list) {
        // Same non-empty precondition as getMax.
        int min = list.get(0);
        for(int num:list) {
            if(num<min){
                min = num;
            }
        }
        return min;
    }

}
