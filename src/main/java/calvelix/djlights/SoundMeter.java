package calvelix.djlights;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * 8000 Hz mono 16-bit microphone reader. start() must run before any read, since audioRecord is
 * null until then.
 */
public class SoundMeter {

    private AudioRecord audioRecord = null;
    private int minSize;
    private short[] buffer;
    private int max;

    private int sampleRate = 8000;

    private int rangeFrom = 0;
    private int rangeTo  = 150;
    private int rangePoint  = 50;

    public void start() {
        // sample rate : 8000
        // monaural 16Bit
        minSize = AudioRecord.getMinBufferSize(sampleRate
                , AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minSize);
        // Without the microphone permission the record is left uninitialized, and starting it would
        // throw. Reads then return an error and leave the buffer silent.
        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            audioRecord.startRecording();
        }

        buffer = new short[minSize];
        max = 0;
    }

    /**
     * Stops recording and releases the AudioRecord, so the microphone is free for later recorders.
     */
    public void stop() {
        if ( audioRecord != null ) {
            if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                audioRecord.stop();
            }
            audioRecord.release();
        }
    }

    /**
     * Returns the peak absolute sample of one buffer, from 0 to 32768.
     */
    public int getAmplitude() {
        audioRecord.read(buffer, 0, minSize);
        max = 0;
        for (short s : buffer)
        {
            /* s : 8000 샘플레이트 / 엠프리튜드 절대값 */
            int temp = Math.abs(s);
            if (temp > max)
            {
                max = temp;
            }
        }
        return max;
    }

    /**
     * Scans only samples 1 to 65 within the current window. It then re-centres the window ±15
     * around the peak index, capped at 150. For example, a peak at 40 gives a next window of 25 to
     * 55, exclusive.
     */
    public int getBaseAmplitude() {
        short[] buffer = new short[minSize];
        audioRecord.read(buffer, 0, minSize);
        int base = 0;
        int i = 0;
        for (short s : buffer)
        {
            if ( i < rangeTo && i > rangeFrom) {
                if (Math.abs(s) > base) {
                    base = Math.abs(s);
                    rangePoint = i;
                }
            }

            if ( i == 65 ) {
                break;
            }
            i++;
        }

        if (rangePoint > 150) {
            rangePoint = 150;
        }
        rangeTo = rangePoint + 15;
        rangeFrom = rangePoint - 15;
        return base;
    }
}
