package cn.soldafen;

import android.media.AudioManager;

import java.util.Iterator;

/**
 * Turns speakers off for every player in the shared list on transient focus loss, and back on on
 * regain.
 */
class NodePlayerAudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final NodePlayer player;

    NodePlayerAudioFocusListener(NodePlayer player) {
        this.player = player;
    }

    public void onAudioFocusChange(int focusChange) {
        Iterator iterator;
        NodePlayer p;
        // -2: transient focus loss, 1: focus gained
        if (focusChange == -2) {
            // Only players with mSpkEnable set are touched, and the flag itself never changes. So
            // regaining focus restores exactly the speakers that were on.
            iterator = NodePlayer.players.iterator();

            while (iterator.hasNext()) {
                p = (NodePlayer) iterator.next();
                if (p.mSpkEnable) {
                    p.jniSetSpkEnable(p.id, false);
                }
            }
        } else if (focusChange == 1) {
            iterator = NodePlayer.players.iterator();

            while (iterator.hasNext()) {
                p = (NodePlayer) iterator.next();
                if (p.mSpkEnable) {
                    p.jniSetSpkEnable(p.id, true);
                }
            }
        }

    }
}
