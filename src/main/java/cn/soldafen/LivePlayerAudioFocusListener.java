/*
 * Calls jniPause on the shared LivePlayer instance on a transient audio focus loss and jniResume
 * when focus is regained; every other focus change is only logged.
 */
package cn.soldafen;

import android.media.AudioManager;
import android.util.Log;

class LivePlayerAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public void onAudioFocusChange(int focusChange) {
        Log.i("SoldaFen.LivePlayer", "onAudioFocusChange:" + focusChange);
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            LivePlayer.sInstance.jniPause();
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            LivePlayer.sInstance.jniResume();
        }

    }
}
