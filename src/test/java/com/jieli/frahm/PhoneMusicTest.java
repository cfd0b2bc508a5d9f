/*
 * Tests BT mode, where the main screen plays the phone's own songs through the JL_MediaPlayer
 * singleton. btMode() walks from the device list to the main screen, and the tests then click,
 * search and seek while Rig.run moves time on. Favourites are kept as a JSON array of index and
 * name under the preference key bt_case. Tests write this array before launch and read it back
 * with favourites(). The player and the SDK are shared across the process, so each test starts
 * from a released player and ends by destroying the screen it launched.
 */
package com.jieli.frahm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.frahm.utils.AppUtils;
import com.jieli.frahm.utils.PreferencesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** BT mode: the phone's music through JL_MediaPlayer, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class PhoneMusicTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Holds the main screen from the latest btMode(); closeMain destroys it after each test.
     */
    private ActivityController<MainActivity> launch;

    @Before
    public void freshPlayer() {
        // The player is a process-wide singleton: drop one a former test left behind.
        JL_MediaPlayer.instantiate(RuntimeEnvironment.getApplication()).release();
    }

    @After
    public void closeMain() {
        // Unregisters the screen's callbacks from the SDK singleton and releases the player.
        if (launch != null) {
            launch.pause().stop().destroy();
        }
    }

    /** Device list -> tap the first speaker -> the main screen, which starts in BT mode. */
    private MainActivity btMode() {
        ActivityController<BluetoothDeviceActivity> devices =
                Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        // Gives the list time to find the speaker before its first row is tapped; the tap starts
        // the main screen by an intent.
        Rig.run(3000);
        ListView list = devices.get().findViewById(R.id.device_list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Rig.run(5000);
        // The intent the list started is taken back from its shadow and used to build
        // MainActivity.
        launch = Robolectric.buildActivity(MainActivity.class,
                shadowOf(devices.get()).getNextStartedActivity()).setup();
        // The list is closed once the main screen is set up, which unregisters its callbacks from
        // the SDK.
        devices.pause().stop().destroy();
        Rig.run(2000);
        return launch.get();
    }

    /** Leaves as the quit path does (main screen closed, speaker disconnected), then starts again. */
    private MainActivity relaunch() {
        launch.pause().stop().destroy();
        JL_BluetoothRcsp sdk = JL_BluetoothRcsp.instantiate(null);
        sdk.disconnectFromDevice(sdk.getConnectedDevice());
        Rig.run(1000);
        return btMode();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    /**
     * The row at that position must be laid out: otherwise findViewHolderForAdapterPosition
     * returns null and itemView throws NullPointerException.
     */
    private static View row(Activity a, int position) {
        RecyclerView rows = a.findViewById(R.id.rc_music);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String titles(Activity a) {
        // Reads only the rows that are the RecyclerView's children, in display order, joined by
        // commas.
        RecyclerView rows = a.findViewById(R.id.rc_music);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++) {
            sb.append(i > 0 ? "," : "").append(((TextView) rows.getChildAt(i).findViewById(R.id.tv_music_name)).getText());
        }
        return sb.toString();
    }

    @Test
    public void listsSearchesAndPlaysThePhoneSongs() throws Exception {
        Rig.host(tmp.getRoot());
        MainActivity main = btMode();
        assertEquals("Blue Night,Morning Rain,Night Drive", titles(main));
        // BT mode starts the first song by itself.
        assertEquals("Blue Night", text(main, R.id.track_name));
        assertEquals("Album 0", text(main, R.id.track_info));
        assertEquals("03:00", text(main, R.id.total_time));
        View play = main.findViewById(R.id.playOrPause);
        assertEquals(R.drawable.pause_drawable, image(play));

        main.findViewById(R.id.iv_music_search).performClick();
        EditText search = main.findViewById(R.id.search_edittext);
        assertEquals(View.VISIBLE, search.getVisibility());
        // The lowercase "night" matches "Night", so the filter ignores case and keeps Blue Night
        // and Night Drive in order.
        search.setText("night");
        Rig.run(100);
        assertEquals("Blue Night,Night Drive", titles(main));
        row(main, 1).performClick();
        assertEquals("Night Drive", text(main, R.id.track_name));
        assertEquals("Album 2", text(main, R.id.track_info));
        assertEquals("03:02", text(main, R.id.total_time));
        // The time shown is at most a second old: 999 ms past a whole second shows that second.
        Rig.run(3999);
        assertEquals("00:03", text(main, R.id.current_time));

        play.performClick();
        assertEquals(R.drawable.play_drawable, image(play));
        // Paused, 3000 ms leave the clock at 00:03. Resumed, 999 ms more make 4998 ms, shown as
        // 00:04, so paused time is not counted.
        Rig.run(3000);
        assertEquals("00:03", text(main, R.id.current_time));
        play.performClick();
        assertEquals(R.drawable.pause_drawable, image(play));
        Rig.run(999);
        assertEquals("00:04", text(main, R.id.current_time));

        // Next and prev walk the listed songs, wrapping round.
        main.findViewById(R.id.next).performClick();
        // With the filter still on, the list is Blue Night and Night Drive: next from Night Drive
        // wraps to Blue Night, and two prevs go round to Night Drive and back.
        assertEquals("Blue Night", text(main, R.id.track_name));
        main.findViewById(R.id.prev).performClick();
        main.findViewById(R.id.prev).performClick();
        assertEquals("Blue Night", text(main, R.id.track_name));
        Rig.run(2999);
        // A new song starts from zero: 2999 ms reads 00:02.
        assertEquals("00:02", text(main, R.id.current_time));

        // The seek bar let go at half the song.
        SeekBar bar = main.findViewById(R.id.play_process);
        // Blue Night is three minutes, 180000 ms, so half the max is 90000. 1999 ms after the seek
        // the position is 91999 ms, shown as 01:31, and the bar is within 1000 of 91000.
        bar.setProgress(bar.getMax() / 2);
        // The listener's release is called by hand, as a finger letting go would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        Rig.run(1999);
        assertEquals("01:31", text(main, R.id.current_time));
        assertEquals(91000, bar.getProgress(), 1000);
    }

    @Test
    public void playModeAndFavouritesAreKeptAndLovePlaysFavouritesOnly() throws Exception {
        Rig.host(tmp.getRoot());
        MainActivity main = btMode();
        ImageView mode = main.findViewById(R.id.play_mode);
        // The mode button cycles from all to sequence to one.
        assertEquals(R.drawable.play_mode_all, image(mode));
        mode.performClick();
        assertEquals(R.drawable.play_mode_sequence, image(mode));
        mode.performClick();
        assertEquals(R.drawable.play_mode_one, image(mode));

        // Hearts Night Drive; the short run lets the store and the row icon update.
        row(main, 2).findViewById(R.id.music_state_iv).performClick();
        Rig.run(100);
        assertEquals(R.drawable.ic_love_selected, image(row(main, 2).findViewById(R.id.music_state_iv)));

        ImageView love = main.findViewById(R.id.iv_love_chose);
        // Love play starts on the only favourite, Night Drive, and hides the mode button, so next
        // stays on it. Turning love play off brings back the mode set before, one.
        love.performClick();
        assertEquals(R.drawable.ic_love_all_selected, image(love));
        assertEquals(View.INVISIBLE, mode.getVisibility());
        assertEquals("Night Drive", text(main, R.id.track_name));
        main.findViewById(R.id.next).performClick();
        assertEquals("Night Drive", text(main, R.id.track_name));
        love.performClick();
        assertEquals(R.drawable.ic_love_all_unselected, image(love));
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(R.drawable.play_mode_one, image(mode));
        // In mode one, next still moves: from Night Drive it wraps to Blue Night.
        main.findViewById(R.id.next).performClick();
        assertEquals("Blue Night", text(main, R.id.track_name));

        // Closed during love play: the next launch has love play off and the mode set before it.
        love.performClick();
        main = relaunch();
        assertEquals(R.drawable.play_mode_one, image(main.findViewById(R.id.play_mode)));
        assertFalse(main.findViewById(R.id.iv_love_chose).isSelected());
        assertEquals(R.drawable.ic_love_selected, image(row(main, 2).findViewById(R.id.music_state_iv)));
        assertEquals("Blue Night", text(main, R.id.track_name));
        main.findViewById(R.id.next).performClick();
        // Next reaching Morning Rain, which is not a favourite, shows that love play is really
        // off.
        assertEquals("Morning Rain", text(main, R.id.track_name));
    }

    @Test
    public void storedFavouritesRebuildPast200AndHeartsFollowSearchAndToggle() throws Exception {
        Rig.host(tmp.getRoot());
        // 202 stored entries: Morning Rain (id 2) is one; Blue Night under another id is not.
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 200; i++) {
            stored.put(new JSONObject().put("index", 100 + i).put("name", "Gone " + i));
        }
        stored.put(new JSONObject().put("index", 2).put("name", "Morning Rain"));
        stored.put(new JSONObject().put("index", 99).put("name", "Blue Night"));
        PreferencesHelper.putStringValue(RuntimeEnvironment.getApplication(), "bt_case", stored.toString());

        MainActivity main = btMode();
        // Launch rebuilds the store from the phone's songs: only Morning Rain matches both id and
        // name, so the 200 gone entries and Blue Night under id 99 are dropped.
        assertEquals("[{\"index\":2,\"name\":\"Morning Rain\"}]", favourites());
        // Row 0 is the playing song, so it shows ic_current_song; row 1 shows its heart.
        assertEquals(R.drawable.ic_current_song, image(row(main, 0).findViewById(R.id.music_state_iv)));
        assertEquals(R.drawable.ic_love_selected, image(row(main, 1).findViewById(R.id.music_state_iv)));

        // Filtered rows are read afresh and keep their hearts; clearing the text lists all.
        main.findViewById(R.id.iv_music_search).performClick();
        EditText search = main.findViewById(R.id.search_edittext);
        search.setText("rain");
        Rig.run(100);
        assertEquals("Morning Rain", titles(main));
        assertEquals(R.drawable.ic_love_selected, image(row(main, 0).findViewById(R.id.music_state_iv)));
        search.setText("");
        Rig.run(100);
        assertEquals("Blue Night,Morning Rain,Night Drive", titles(main));

        // A heart on and off again leaves the store as it was.
        row(main, 2).findViewById(R.id.music_state_iv).performClick();
        Rig.run(100);
        assertEquals(2, new JSONArray(favourites()).length());
        row(main, 2).findViewById(R.id.music_state_iv).performClick();
        Rig.run(100);
        assertEquals(R.drawable.ic_love_unselected, image(row(main, 2).findViewById(R.id.music_state_iv)));
        assertEquals(1, new JSONArray(favourites()).length());

        // Taking the heart off the last favourite during love play ends love play.
        ImageView love = main.findViewById(R.id.iv_love_chose);
        love.performClick();
        Rig.run(100);
        assertEquals("Morning Rain", text(main, R.id.track_name));
        // Morning Rain is the only favourite. Unhearting it empties the store to [] and turns love
        // play off, which shows the mode button again and lets next move to Night Drive.
        row(main, 1).findViewById(R.id.music_state_iv).performClick();
        Rig.run(100);
        assertEquals("[]", favourites());
        assertEquals(R.drawable.ic_love_all_unselected, image(love));
        assertEquals(View.VISIBLE, main.findViewById(R.id.play_mode).getVisibility());
        main.findViewById(R.id.next).performClick();
        assertEquals("Night Drive", text(main, R.id.track_name));
        // With no favourite the love button stays off.
        love.performClick();
        assertFalse(love.isSelected());
        assertEquals("Night Drive", text(main, R.id.track_name));
    }

    @Test
    public void searchPast200FavouritesKeepsTheOnesItDoesNotList() throws Exception {
        Rig.host(tmp.getRoot());
        // 201 loved songs, all on the phone: the store keeps all of them through a search.
        JSONArray stored = new JSONArray();
        // i runs from 1 to 201. The first Rig.SONGS.length titles are the existing songs; the rest
        // are inserted into the media store with matching titles, so every stored entry names a
        // song on the phone.
        for (int i = 1; i <= 201; i++) {
            String title = i <= Rig.SONGS.length ? Rig.SONGS[i - 1] : "Song " + i;
            if (i > Rig.SONGS.length) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Audio.Media.TITLE, title);
                v.put(MediaStore.Audio.Media.DATA, "/sdcard/Music/extra" + i + ".mp3");
                v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            }
            stored.put(new JSONObject().put("index", i).put("name", title));
        }
        PreferencesHelper.putStringValue(RuntimeEnvironment.getApplication(), "bt_case", stored.toString());
        MainActivity main = btMode();
        // All 201 entries survive the rebuild at launch.
        assertEquals(201, new JSONArray(favourites()).length());
        main.findViewById(R.id.iv_music_search).performClick();
        ((EditText) main.findViewById(R.id.search_edittext)).setText("rain");
        Rig.run(100);
        assertEquals("Morning Rain", titles(main));
        // A search that lists one song leaves the other 200 favourites in the store.
        assertEquals(201, new JSONArray(favourites()).length());
    }

    @Test
    public void closedWhilePlayingTheSeekBarStopsMoving() throws Exception {
        Rig.host(tmp.getRoot());
        MainActivity main = btMode();
        Rig.run(1500);
        SeekBar bar = main.findViewById(R.id.play_process);
        int shown = bar.getProgress();
        launch.pause().stop().destroy();
        // Set to null so closeMain does not destroy the screen a second time.
        launch = null;
        Rig.run(3000);
        assertEquals(shown, bar.getProgress());
    }

    @Test
    public void formatTimeGivesMinutesAndHours() {
        // Negative and sub-second times show 00:00, and seconds are whole, so 59999 reads 00:59.
        // Hours appear only from 3600000 ms on.
        assertEquals("00:00", AppUtils.formatTime(-5));
        assertEquals("00:00", AppUtils.formatTime(999));
        assertEquals("00:59", AppUtils.formatTime(59999));
        assertEquals("01:05", AppUtils.formatTime(65000));
        assertEquals("59:59", AppUtils.formatTime(3599000));
        assertEquals("01:00:00", AppUtils.formatTime(3600000));
        assertEquals("01:02:05", AppUtils.formatTime(3725000));
    }

    private static String favourites() {
        // Returns an empty string when bt_case was never stored.
        return PreferencesHelper.getSharedPreferences(RuntimeEnvironment.getApplication()).getString("bt_case", "");
    }
}
