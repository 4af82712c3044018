/*
 * Captures microphone audio as 16-bit PCM on a background thread and hands each read buffer to
 * LiveEncoder.putAudioData. startAudioRecoder builds the AudioRecord and starts the thread once.
 * The thread starts recording and reads fixed-size frames until the exit flag is set or a read
 * fails. releaseAudioRecorder sets that flag, stops the recorder to end the pending read, joins
 * the thread, and only then releases the recorder.
 */
package cn.soldafen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

public class AudioCore {

    private static final String subTAG = "SoldaFen.AudioCore";
    private AudioRecord mAudioRecord = null;
    private RecordAudioThread mRecordAudioThread = null;
    /**
     * Volatile because release writes it on the caller's thread while the read loop polls it.
     */
    private volatile boolean mRecordThreadExitFlag = false;
    private boolean mAudioRecordReleased = false;
    private int mSampleRate;
    private int mFrameBufferSize;
    /**
     * While set, the thread keeps reading but hands no PCM to LiveEncoder.
     */
    volatile boolean mPaused = false;


    public void startAudioRecoder(int sampleRate, int channels, int frameSize) {
        this.mSampleRate = sampleRate;
        // frameSize counts samples and 16-bit PCM takes two bytes per sample, so 1024 gives a
        // 2048-byte read.
        this.mFrameBufferSize = frameSize * 2;
        // When a recorder is already built the call returns here, but the rate and size fields
        // above have already been overwritten.
        if (this.mAudioRecord != null) {
            return;
        }

        int channel = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        int samplebit = AudioFormat.ENCODING_PCM_16BIT;

        try {

            int minRecordBufSize = AudioRecord.getMinBufferSize(mSampleRate, channel, samplebit);
            // The recorder's internal buffer is never smaller than 2048 bytes, even where the
            // platform minimum is lower.
            if (minRecordBufSize < 2048) minRecordBufSize = 2048;
            this.mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate, channel, samplebit, minRecordBufSize);

            if (this.mAudioRecord == null) {
                return;
            }

        } catch (Exception e) {
            // A constructor failure leaves mAudioRecord null and starts no thread, and the caller
            // is not told.
            return;
        }

        if (mRecordAudioThread == null) {
            this.mAudioRecordReleased = false;
            this.mRecordThreadExitFlag = false;
            mRecordAudioThread = new RecordAudioThread();
            mRecordAudioThread.start();
        }

    }

    public void releaseAudioRecorder() {
        if (this.mAudioRecordReleased) {
            return;
        }
        this.mAudioRecordReleased = true;
        // Kept locally because the field is cleared before the join below.
        RecordAudioThread thread = mRecordAudioThread;
        if (mRecordAudioThread != null) {
            this.mRecordThreadExitFlag = true;
            mRecordAudioThread = null;
        }
        if (this.mAudioRecord != null) {
            // stop() ends the blocking read, and the thread is joined before the recorder it reads
            // is released.
            this.mAudioRecord.stop();
            try {
                if (thread != null) thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            this.mAudioRecord.release();
            this.mAudioRecord = null;
        }
    }

    public void pause() {
        this.mPaused = true;
    }

    public void resume() {
        this.mPaused = false;
    }

    class RecordAudioThread extends Thread {
        @Override
        public void run() {

            try {
                // A failure here is logged and recording continues.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
            } catch (Exception e) {
                Log.e(subTAG, "Set record thread priority failed: " + e.getMessage());
            }

            try {
                // If recording cannot start, the thread ends at once; a later release still stops,
                // joins and releases the recorder.
                mAudioRecord.startRecording();
            } catch (Exception e) {
                Log.e(subTAG, "未开启音频录制权限");
                return;
            }

            // One array is reused for every read, so each full read passes this same array on.
            byte[] data = new byte[mFrameBufferSize];
            while (!mRecordThreadExitFlag) {

                int ret = mAudioRecord.read(data, 0, mFrameBufferSize);

                // A negative result is an error code; the loop ends and the thread exits, leaving
                // the recorder for release to free.
                if (ret < 0)
                    break;

                // A short read hands on only the bytes it filled.
                if (!mPaused && ret > 0)
                    LiveEncoder.putAudioData(ret == data.length ? data : Arrays.copyOf(data, ret));
            }

        }
    }
}
