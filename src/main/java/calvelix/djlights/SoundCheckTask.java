/*
 * Samples microphone loudness every 40 ms on a background thread and switches the torch on for
 * loud beats and off for quiet or falling sound. onPreExecute starts the SoundMeter and sets
 * device-dependent thresholds, and doInBackground loops on checkSound until cancelled. onCancelled
 * stops the meter and leaves the torch off. Torch calls go through the shared Utill, whose
 * messages update the screen.
 */
package calvelix.djlights;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class SoundCheckTask extends AsyncTask<String, Integer, String> {
    private SoundMeter sm;
    private Utill utill;
    private int level = 0;
    private int maxSound;
    private int minSound;
    private int groundPoint;
    private double groundRate;
    private int preSound, rate;
    private int flashStatus;
    private ArrayList<Integer> maxList;
    private int cutRate, silentLimit;

    public SoundCheckTask(Utill utill) {
        this.utill = utill;
        rate = 0;
        cutRate = 0;
        silentLimit = 0;
        sm = new SoundMeter();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sm.start();
        groundRate = 0.19;
        groundPoint = 1000;
        preSound = 1;
        maxList = new ArrayList<>();
        flashStatus = 0;

        // Below Android M, where Utill uses the legacy camera, a steeper drop of 40 percent rather
        // than 30 is needed to cut the light.
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M) {
            cutRate = -40;
            silentLimit = 60;
        } else {
            cutRate = -30;
            silentLimit = 60;
        }
    }

    @Override
    protected String doInBackground(String... name) {
        while (!isCancelled()) {
            checkSound();
            try {
                // cancel(true) interrupts this sleep; the exception is caught, and the loop ends
                // at the next isCancelled check.
                Thread.sleep(40);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        return null;
    }

    private void checkSound() {
        // Removing before adding caps the window at the 11 most recent readings.
        if (maxList.size() > 10) {
            maxList.remove(0);
        }

        level = sm.getAmplitude();
        maxList.add(level);
        maxSound = Utill.getMax(maxList);
        minSound = Utill.getMin(maxList);
        // The threshold sits 19 percent of max plus min above the minimum: with max 1000 and min
        // 200 it is 1200 × 0.19 + 200 = 428.
        groundPoint = (int) ((maxSound+minSound)*groundRate+minSound);

        // Guards the division below against a silent previous reading.
        if (preSound == 0) {
            preSound = 1;
        }

        // Percent change from the previous reading, in integer math: 300 after 600 gives -50. That
        // is below cutRate and turns the torch off even though 300 clears the threshold.
        rate = (level - preSound) * 100 / preSound; //볼륨 변화 비율

        if (level > groundPoint) {
            // Above the threshold the torch lights only if the reading also clears silentLimit, so
            // near-silence with a narrow window doesn't light it.
            if (level>silentLimit) {
                utill.turnOnFlashT();
            }

        } else {
            utill.turnOffFlashT();
        }

        if (rate < cutRate) {
            utill.turnOffFlashT();
        }
        preSound = level;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        Log.d("soundCheckTask", "onProgressUpdate");
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        Log.d("soundCheckTask", "onPostExecute");
    }

    @Override
    protected void onCancelled() {
        sm.stop();
        // Runs after the last pass, so a beat read just before the cancel can't leave the torch on.
        utill.turnOffFlashT();
        super.onCancelled();
        Log.d("soundCheckTask", "onCancelled");
    }
}
