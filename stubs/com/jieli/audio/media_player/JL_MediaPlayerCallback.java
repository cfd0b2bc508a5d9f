/*
 * Stand-in for the speaker maker's audio SDK's JL_MediaPlayerCallback, written from the app's calls: the
 * events of JL_MediaPlayer. Every method does nothing; callers override the ones they need.
 */
package com.jieli.audio.media_player;

import java.util.List;

public abstract class JL_MediaPlayerCallback {

    public void onMusicPlay() {
    }

    public void onMusicPause() {
    }

    /**
     * A song played to its end. The player then moves on by its play mode.
     */
    public void onMusicCompletion() {
    }

    public void onMusicChanged(JL_MediaPlayer.Music music) {
    }

    /**
     * The list last read by getPhoneMusicList, the one the player plays from.
     */
    public void onMusicAllListUpdated(List<JL_MediaPlayer.Music> allMusics) {
    }

    public void onMusicPlayMode(JL_MediaPlayer.PLAY_MODE mode) {
    }
}
