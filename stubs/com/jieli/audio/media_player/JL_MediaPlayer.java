/*
 * Stand-in for the speaker maker's audio SDK's phone music player, written from the app's calls
 * (MainActivity, BluetoothFragment, MusicAdapter). It reads the phone's music library from
 * MediaStore and plays it through android.media.MediaPlayer.
 */
package com.jieli.audio.media_player;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.provider.MediaStore;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * One shared player, used on the main thread. It plays from the list last read by
 * getPhoneMusicList, or from the favourites in LOVE mode.
 */
public class JL_MediaPlayer {

    private static final String TAG = "JL_MediaPlayer";

    private static final String[] PROJECTION = {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA
    };

    /**
     * MainActivity stores the mode's ordinal and reads it back with a default of 4, so ordinal 4
     * is the mode of a first launch: ALL_LOOP. LOVE stands first so that default never lands on
     * it. setNextPlayMode cycles the other four in this order.
     */
    public enum PLAY_MODE {
        LOVE, SEQUENCE, ONE_LOOP, ALL_RANDOM, ALL_LOOP
    }

    /**
     * One song of the music library. Two songs are equal when their MediaStore ids are.
     */
    public static class Music {
        private final long id;
        private final String title;
        private final String album;
        private final int duration;
        private final String file;
        private boolean love;

        public Music(long id, String title, String album, int duration, String file) {
            this.id = id;
            this.title = title;
            this.album = album;
            this.duration = duration;
            this.file = file;
        }

        public long getId() {
            return id;
        }

        public String getMusicTitle() {
            return title;
        }

        public String getMusicAlbum() {
            return album;
        }

        /**
         * In milliseconds.
         */
        public int getMusicDuration() {
            return duration;
        }

        public boolean isLove() {
            return love;
        }

        public void setLove(boolean love) {
            this.love = love;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Music && ((Music) o).id == id;
        }

        @Override
        public int hashCode() {
            return (int) (id ^ (id >>> 32));
        }
    }

    private static JL_MediaPlayer instance;

    private final Context context;
    private final MediaPlayer player = new MediaPlayer();
    private final List<JL_MediaPlayerCallback> callbacks = new ArrayList<>();
    private final List<Music> loves = new ArrayList<>();
    private final Random random = new Random();
    private List<Music> musics = new ArrayList<>();
    private PLAY_MODE playMode = PLAY_MODE.ALL_LOOP;
    /**
     * The latest mode other than LOVE.
     */
    private PLAY_MODE lastMode = PLAY_MODE.ALL_LOOP;
    private Music current;
    private boolean prepared;

    private JL_MediaPlayer(Context context) {
        this.context = context.getApplicationContext();
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onSongCompleted();
            }
        });
    }

    /**
     * Gives the shared player, creating it on the first call and after release().
     */
    public static synchronized JL_MediaPlayer instantiate(Context context) {
        if (instance == null) {
            instance = new JL_MediaPlayer(context);
        }
        return instance;
    }

    /**
     * Frees the decoder and forgets the callbacks. This instance must not be used afterwards.
     */
    public void release() {
        player.release();
        callbacks.clear();
        synchronized (JL_MediaPlayer.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    public void registerMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterMusicPlayerCallback(JL_MediaPlayerCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * Reads the music rows of the phone's library, ordered by title, keeping those whose title
     * contains condition (all when it is null or empty). The result becomes the list the player
     * plays from and is reported by onMusicAllListUpdated.
     */
    public List<Music> getPhoneMusicList(String condition) {
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String[] args = null;
        if (condition != null && !condition.isEmpty()) {
            // The typed text is matched literally: LIKE's wildcards in it are escaped.
            selection += " AND " + MediaStore.Audio.Media.TITLE + " LIKE ? ESCAPE '\\'";
            args = new String[]{"%" + condition.replace("\\", "\\\\").replace("%", "\\%")
                    .replace("_", "\\_") + "%"};
        }
        List<Music> list = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, selection, args, MediaStore.Audio.Media.TITLE);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    list.add(new Music(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                            cursor.getInt(3), cursor.getString(4)));
                }
            } finally {
                cursor.close();
            }
        }
        musics = list;
        for (JL_MediaPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onMusicAllListUpdated(list);
        }
        return list;
    }

    /**
     * Resumes the current song, or starts the first song of the list played from. False when
     * there is nothing to play.
     */
    public boolean play() {
        if (current != null && prepared) {
            if (!player.isPlaying()) {
                player.start();
                notifyPlay();
            }
            return true;
        }
        List<Music> list = playList();
        return !list.isEmpty() && play(list.get(0));
    }

    /**
     * Plays music from its start. False when its file cannot be opened; then nothing plays.
     */
    public boolean play(Music music) {
        if (music == null) {
            return false;
        }
        boolean wasPlaying = player.isPlaying();
        prepared = false;
        try {
            player.reset();
            player.setDataSource(music.file);
            player.prepare();
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "cannot play " + music.file, e);
            if (wasPlaying) {
                notifyPause();
            }
            return false;
        }
        prepared = true;
        current = music;
        player.start();
        for (JL_MediaPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onMusicChanged(music);
        }
        notifyPlay();
        return true;
    }

    public void pause() {
        if (player.isPlaying()) {
            player.pause();
            notifyPause();
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * The next song of the list played from, wrapping round; a random other one in ALL_RANDOM.
     */
    public boolean playNext() {
        return playStep(1);
    }

    /**
     * The previous song of the list played from, wrapping round; a random other one in
     * ALL_RANDOM.
     */
    public boolean playPrev() {
        return playStep(-1);
    }

    /**
     * The position in the current song, in milliseconds; 0 when none is loaded.
     */
    public int getPlayedTime() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * Moves to percent (0 to 100) of the current song.
     */
    public void setPlayPosition(int percent) {
        if (prepared) {
            player.seekTo((int) ((long) player.getDuration() * percent / 100));
        }
    }

    public void setPlayMode(PLAY_MODE mode) {
        if (mode == null || mode == playMode) {
            return;
        }
        playMode = mode;
        if (mode != PLAY_MODE.LOVE) {
            lastMode = mode;
        }
        for (JL_MediaPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onMusicPlayMode(mode);
        }
    }

    /**
     * Moves to the next mode after the current one (after getLastMode() in LOVE), skipping LOVE.
     */
    public void setNextPlayMode() {
        PLAY_MODE[] modes = PLAY_MODE.values();
        int i = lastMode.ordinal();
        do {
            i = (i + 1) % modes.length;
        } while (modes[i] == PLAY_MODE.LOVE);
        setPlayMode(modes[i]);
    }

    /**
     * The current mode, or in LOVE the mode that was set before it.
     */
    public PLAY_MODE getLastMode() {
        return lastMode;
    }

    public void setLoveMusic(List<Music> list) {
        loves.clear();
        if (list != null) {
            loves.addAll(list);
        }
    }

    public void addLoveMusic(Music music) {
        if (music != null && !loves.contains(music)) {
            loves.add(music);
        }
    }

    public void reomoveLoveMusic(Music music) {
        loves.remove(music);
    }

    /**
     * Switches to LOVE and plays among the favourites: the current song goes on when it is one,
     * otherwise the first favourite starts. False when there is no favourite.
     */
    public boolean playLoveMusic() {
        if (loves.isEmpty()) {
            return false;
        }
        setPlayMode(PLAY_MODE.LOVE);
        if (prepared && loves.contains(current)) {
            return play();
        }
        return play(loves.get(0));
    }

    /**
     * The favourites in LOVE mode (the whole list when there is none), otherwise the whole list.
     */
    private List<Music> playList() {
        return playMode == PLAY_MODE.LOVE && !loves.isEmpty() ? loves : musics;
    }

    private boolean playStep(int step) {
        List<Music> list = playList();
        int size = list.size();
        if (size == 0) {
            return false;
        }
        int index = list.indexOf(current);
        if (playMode == PLAY_MODE.ALL_RANDOM && size > 1) {
            int next;
            do {
                next = random.nextInt(size);
            } while (next == index);
            index = next;
        } else if (index < 0) {
            index = step > 0 ? 0 : size - 1;
        } else {
            index = (index + step + size) % size;
        }
        return play(list.get(index));
    }

    /**
     * ONE_LOOP plays the song again, SEQUENCE stops after the last song, the other modes go on to
     * the next one. When nothing more plays, onMusicPause is reported.
     */
    private void onSongCompleted() {
        for (JL_MediaPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onMusicCompletion();
        }
        List<Music> list = playList();
        boolean playing;
        if (playMode == PLAY_MODE.ONE_LOOP) {
            playing = play(current);
        } else if (playMode == PLAY_MODE.SEQUENCE && list.indexOf(current) == list.size() - 1) {
            playing = false;
        } else {
            playing = playStep(1);
        }
        if (!playing) {
            notifyPause();
        }
    }

    private void notifyPlay() {
        for (JL_MediaPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onMusicPlay();
        }
    }

    private void notifyPause() {
        for (JL_MediaPlayerCallback callback : new ArrayList<>(callbacks)) {
            callback.onMusicPause();
        }
    }
}
