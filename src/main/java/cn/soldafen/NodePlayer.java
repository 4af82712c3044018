/*
 * Registers each new player in a static list, gives it an id that equals its place in that list,
 * and requests audio focus with a listener tied to that player. mSpkEnable holds the player's
 * speaker state, and jniSetSpkEnable passes that choice to the native code by id.
 */
package cn.soldafen;

import android.content.Context;
import android.media.AudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A player among several; NodePlayerAudioFocusListener turns their speakers off and on together.
 */
public class NodePlayer {

    static {
        System.loadLibrary("LivePlayer");
    }

    /**
     * Nothing in this class removes a player, so the list only grows.
     */
    static final List<NodePlayer> players = new ArrayList<>();

    final int id;
    boolean mSpkEnable = true;

    public NodePlayer(Context ctx) {
        // The list size is read before the add, so ids run 0, 1, 2 in the order the players are
        // constructed.
        this.id = players.size();
        players.add(this);
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(new NodePlayerAudioFocusListener(this), AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    native int jniSetSpkEnable(int id, boolean spkEnable);
}
