/*
 * Pauses LivePublisher's audio recorder on a transient focus loss and resumes it 500 ms after
 * focus returns.
 */
package cn.soldafen;

import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

class LivePublisherAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public void onAudioFocusChange(int focusChange) {
        Log.i("SoldaFen.LivePublisher", "onAudioFocusChange:" + focusChange);
        // With no recorder, every change is ignored after logging.
        if (LivePublisher.sInstance.mAudioRecorder == null) {
            return;
        }

        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            LivePublisher.sInstance.mAudioRecorder.pause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            (new Handler()).postDelayed(new ResumeRecordingTask(this), 500L);
        }

    }
}
