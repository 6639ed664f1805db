/*
 * Runs the same 40 ms microphone sampling loop and adaptive threshold as SoundCheckTask, but
 * checkSound only moves flashStatus between states instead of switching the torch. The states are
 * 0 at start, 1 on a loud beat, and 2 on a quieter reading or a sharp drop. onPreExecute starts
 * the SoundMeter, and onCancelled only stops it.
 */
package calvelix.djlights;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;

public class SoundCheckTaskVersion extends AsyncTask<String, Integer, String> {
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

    public SoundCheckTaskVersion(Utill utill) {
        this.utill = utill;
        rate = 0;
        sm = new SoundMeter();
    }
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d("SoundCheckTaskVersion", "before start()");
        sm.start();
        Log.d("SoundCheckTaskVersion", "after start()");
        groundRate = 0.19;
        groundPoint = 1000;
        preSound = 1;
        maxList = new ArrayList<>();
        flashStatus = 0;

    }

    @Override
    protected String doInBackground(String... name) {
        while (!isCancelled()) {
            checkSound();
            try {
                Thread.sleep(40);
            } catch (InterruptedException ie) {
                ie.printStackTrace();
            }
        }

        return null;
    }

    private void checkSound() {
        // Keeps at most 11 readings for the min/max window.
        if (maxList.size() > 10) {
            maxList.remove(0);
        }

        level = sm.getAmplitude();
        maxList.add(level);
        maxSound = Utill.getMax(maxList);
        minSound = Utill.getMin(maxList);
        // With max 1000 and min 200, the threshold is 1200 × 0.19 + 200 = 428.
        groundPoint = (int) ((maxSound+minSound)*groundRate+minSound);


        if (preSound == 0) {
            preSound = 1;
        }

        rate = (level - preSound) * 100 / preSound; //볼륨 변화 비율

        if (level > groundPoint) {
            // Status 1 needs a reading above both the threshold and a fixed floor of 50, and is
            // entered only from 0 or 2.
            if ( (flashStatus==0||flashStatus==2)&& level>50 ) {
                flashStatus = 1;
            }

        } else {
            // Below the threshold, a reading above a fifth of it ends the beat. With threshold
            // 428, readings 86 to 428 move the status to 2, while 85 or less leaves it unchanged.
            if (level > groundPoint/5 && (flashStatus==0||flashStatus==1)) {
                flashStatus = 2;
            }
        }

        // A drop of more than 40 percent from the previous reading also ends the beat; for
        // example, 200 after 500 gives -60.
        if (rate < -40 && (flashStatus==0||flashStatus==1)) {
            flashStatus = 2;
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
        super.onCancelled();
        Log.d("soundCheckTask", "onCancelled");
    }
}
