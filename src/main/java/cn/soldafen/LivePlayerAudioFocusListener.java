package cn.soldafen;

import android.media.AudioManager;
import android.util.Log;

/**
 * Pauses the shared LivePlayer instance on transient focus loss and resumes it on regain. Other
 * changes are only logged.
 */
class LivePlayerAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public void onAudioFocusChange(int focusChange) {
        Log.i("SoldaFen.LivePlayer", "onAudioFocusChange:" + focusChange);
        // -2: transient focus loss, 1: focus gained
        if (focusChange == -2) {
            LivePlayer.sInstance.jniPause();
        } else if (focusChange == 1) {
            LivePlayer.sInstance.jniResume();
        }

    }
}
