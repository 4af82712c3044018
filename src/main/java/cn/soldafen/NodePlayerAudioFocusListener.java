/*
 * On a transient audio focus loss, turns the speaker off natively for each registered NodePlayer
 * whose mSpkEnable flag is set, and turns it back on when focus returns. The flag itself is left
 * unchanged, so it still marks which players to restore.
 */
package cn.soldafen;

import android.media.AudioManager;

class NodePlayerAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final NodePlayer player;

    NodePlayerAudioFocusListener(NodePlayer player) {
        this.player = player;
    }

    public void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            for (NodePlayer p : NodePlayer.players) {
                if (p.mSpkEnable) {
                    p.jniSetSpkEnable(p.id, false);
                }
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            for (NodePlayer p : NodePlayer.players) {
                if (p.mSpkEnable) {
                    p.jniSetSpkEnable(p.id, true);
                }
            }
        }

    }
}
