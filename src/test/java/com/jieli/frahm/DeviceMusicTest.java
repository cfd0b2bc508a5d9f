package com.jieli.frahm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.frahm.fragment.SdUsbModifyFragment;
import com.jieli.frahm.framework.DeviceResReadManager;
import com.jieli.frahm.framework.RcMusicMusicAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import speaker.StandInSpeaker;

/** SD / USB mode: the speaker's card listed, played, searched and loved; its reloads. */
@RunWith(RobolectricTestRunner.class)
public class DeviceMusicTest extends MainScreenBase {
    private SdUsbModifyFragment f;

    @Override
    protected void open() {
        super.open();
        f = a.mSdcardModeFragment;
    }

    private void click(int id) {
        tap(a.findViewById(id));
    }

    private void tap(View v) {
        v.performClick();
        Rig.run(1000);
    }

    private <T extends View> T view(int id) {
        return f.getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private static int image(View v) {
        return shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId();
    }

    private RecyclerView listView() {
        return view(R.id.rc_device_res_list);
    }

    /** The names the list shows, top to bottom. */
    private List<String> rows() {
        RcMusicMusicAdapter adapter = (RcMusicMusicAdapter) listView().getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; adapter.getItem(i) != null; i++) names.add(adapter.getItem(i).getFileNameString());
        return names;
    }

    /** The row at position, scrolled into view once the list is laid out (reports redraw it). */
    private View row(int position) {
        listView().scrollToPosition(position);
        RecyclerView.ViewHolder holder = null;
        for (int i = 0; i < 50 && holder == null; i++) {
            Rig.run(20);
            holder = listView().findViewHolderForAdapterPosition(position);
        }
        return holder.itemView;
    }

    private View row(String name) {
        return row(rows().indexOf(name));
    }

    private int heart(String name) {
        return image(row(name).findViewById(R.id.music_state_iv));
    }

    private void search(String s) {
        ((TextView) view(R.id.search_text)).setText(s);
    }

    private String popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return w != null && w.isShowing() ? ((TextView) w.getContentView().findViewById(R.id.pop_message)).getText().toString() : null;
    }

    @Test
    public void sdCardListedPlayedSearchedAndLoved() {
        open();
        click(R.id.mode_sd);
        // The first page: the root's folders, then its files, 20 entries.
        assertEquals(20, rows().size());
        assertEquals("Albums", rows().get(0));
        assertEquals("JL_REC", rows().get(1));
        assertEquals("ROOT/", text(R.id.tv_device_path));
        // Scrolling to the end loads the rest; the footer ends with the load-end text.
        row(20);
        Rig.run(500);
        assertEquals(27, rows().size());
        View footer = row(27);
        assertEquals(View.VISIBLE, footer.findViewById(R.id.tv_load_end).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.pg_loading).getVisibility());
        // A folder opens; the path line goes back.
        tap(row("Albums"));
        assertEquals("ROOT/Albums/", text(R.id.tv_device_path));
        assertEquals(List.of("Live"), rows());
        tap(view(R.id.tv_device_path));
        assertEquals("ROOT/", text(R.id.tv_device_path));
        assertEquals(27, rows().size());
        // A tapped file plays and is highlighted; its name, time and progress show.
        tap(row("track03.mp3"));
        Rig.run(2000);
        assertEquals("track03.mp3", text(R.id.track_name));
        assertEquals(Color.BLACK, ((TextView) row("track03.mp3").findViewById(R.id.tv_music_name)).getCurrentTextColor());
        assertEquals(R.drawable.ic_current_song, heart("track03.mp3"));
        assertEquals("00:30", text(R.id.total_time));
        assertEquals("00:02", text(R.id.current_time));
        assertEquals(2, ((SeekBar) view(R.id.play_process)).getProgress());
        // Pause holds the time; play, next, previous.
        click(R.id.playOrPause);
        assertEquals(R.drawable.play_drawable, image(a.findViewById(R.id.playOrPause)));
        Rig.run(2000);
        assertEquals("00:02", text(R.id.current_time));
        click(R.id.playOrPause);
        assertEquals(R.drawable.pause_drawable, image(a.findViewById(R.id.playOrPause)));
        click(R.id.next);
        click(R.id.next);
        assertEquals("track05.mp3", text(R.id.track_name));
        click(R.id.prev);
        assertEquals("track04.mp3", text(R.id.track_name));
        assertEquals(R.drawable.ic_current_song, heart("track04.mp3"));
        assertEquals(R.drawable.ic_love_unselected, heart("track03.mp3"));
        // The speaker's play mode cycles: all (1, 2), one, random.
        assertEquals(R.drawable.play_mode_all, image(a.findViewById(R.id.play_mode)));
        click(R.id.play_mode);
        click(R.id.play_mode);
        assertEquals(R.drawable.play_mode_one, image(a.findViewById(R.id.play_mode)));
        click(R.id.play_mode);
        assertEquals(R.drawable.play_mode_random, image(a.findViewById(R.id.play_mode)));
        // Search opens once the whole tree is loaded and finds names in any folder.
        tap(view(R.id.search));
        assertEquals(View.VISIBLE, view(R.id.search_text).getVisibility());
        search("ENCORE");
        assertEquals(List.of("encore.mp3"), rows());
        search("track2");
        assertEquals(6, rows().size());
        tap(view(R.id.search));
        assertEquals(27, rows().size());
        // Hearts mark favourites; love play moves among them only.
        tap(row("track10.mp3").findViewById(R.id.music_state_iv));
        tap(row("track20.mp3").findViewById(R.id.music_state_iv));
        assertEquals(R.drawable.ic_love_selected, heart("track10.mp3"));
        click(R.id.iv_love_chose);
        assertEquals(R.drawable.ic_love_all_selected, image(a.findViewById(R.id.iv_love_chose)));
        assertEquals("track10.mp3", text(R.id.track_name));
        assertEquals(R.drawable.ic_current_love_song, heart("track10.mp3"));
        click(R.id.next);
        assertEquals("track20.mp3", text(R.id.track_name));
        click(R.id.next);
        assertEquals("track10.mp3", text(R.id.track_name));
        click(R.id.prev);
        assertEquals("track20.mp3", text(R.id.track_name));
    }

    @Test
    public void playAnsweredAfterQuitIsConfirmedAsksForTheTimeLater() {
        open();
        click(R.id.mode_sd);
        click(R.id.playOrPause);
        // Play, then Quit before the speaker answers: the answer finds the SDK switched off.
        a.findViewById(R.id.playOrPause).performClick();
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_button_1).performClick();
        Rig.run(100);
        assertEquals(R.drawable.pause_drawable, image(a.findViewById(R.id.playOrPause)));
    }

    @Test
    public void storageChangesReloadTheList() throws Exception {
        // The speaker already plays its SD card when the app connects.
        speaker.handle(new byte[]{(byte) 0x84, 1, StandInSpeaker.SD});
        open();
        assertTrue(f.isVisible());
        assertEquals(20, rows().size());
        tap(row("track02.mp3").findViewById(R.id.music_state_iv));
        // An FM recording lands in JL_REC, which is read again when SD mode shows.
        tap(row("JL_REC"));
        assertEquals(List.of(), rows());
        click(R.id.mode_fm);
        click(R.id.record);
        Rig.run(3000);
        click(R.id.record);
        click(R.id.mode_sd);
        assertEquals(List.of("FM0001.MP3"), rows());
        tap(view(R.id.tv_device_path));
        // Another card (0x93) is listed afresh, with its own favourites (by its identifier).
        speaker.insertCard(StandInSpeaker.SD, Rig.card(cards.newFolder("other"), 2));
        Rig.run(2000);
        assertEquals(List.of("Albums", "JL_REC", "track01.mp3", "track02.mp3"), rows());
        assertEquals(R.drawable.ic_love_unselected, heart("track02.mp3"));
        File sd = new File(cards.getRoot(), "sd");
        speaker.insertCard(StandInSpeaker.SD, sd);
        Rig.run(2000);
        assertEquals(20, rows().size());
        assertEquals(R.drawable.ic_love_selected, heart("track02.mp3"));
        // The card is pulled while search loads the whole tree: the load fails, nothing waits.
        view(R.id.search).performClick();
        assertEquals(a.getString(R.string.msg_load_data), popup());
        speaker.removeCard(StandInSpeaker.SD);
        Rig.run(2000);
        assertTrue(ShadowToast.showedToast(a.getString(R.string.load_failed)));
        assertNull(popup());
        assertEquals(View.INVISIBLE, view(R.id.search_text).getVisibility());
        // Back in, it is read a page at a time again.
        speaker.insertCard(StandInSpeaker.SD, sd);
        Rig.run(2000);
        assertTrue(f.isVisible());
        assertEquals(20, rows().size());
        // The USB stick has its own list and favourites.
        click(R.id.mode_usb);
        f = a.mUsbModeFragment;
        assertEquals(List.of("Albums", "JL_REC", "track01.mp3", "track02.mp3", "track03.mp3"), rows());
        assertEquals(R.drawable.ic_love_unselected, heart("track02.mp3"));
    }

    @Test
    @Config(qualifiers = "w400dp-h2000dp")
    public void pagesCountHiddenEntriesAndAFolderOpensWhileAPageIsRead() throws Exception {
        // 21 root entries, two of them hidden (a dot folder and JL_DEV).
        File card = Rig.card(cards.newFolder("hidden"), 17);
        new File(card, ".trash").mkdir();
        new File(card, ".trash/old.mp3").createNewFile();
        new File(card, "JL_DEV").mkdir();
        new File(card, "JL_DEV/dev.mp3").createNewFile();
        speaker.insertCard(StandInSpeaker.SD, card);
        open();
        // The first page (20 entries) shows 18 rows, all at once on this tall screen, so its
        // footer asks for the second page at once; a folder tapped while that page is being read
        // (the manager's flag only times the tap) still opens.
        a.findViewById(R.id.mode_sd).performClick();
        Field manager = SdUsbModifyFragment.class.getDeclaredField("mDeviceResReadManager");
        Field loading = DeviceResReadManager.class.getDeclaredField("isLoading");
        manager.setAccessible(true);
        loading.setAccessible(true);
        RecyclerView.ViewHolder albums = null;
        while (albums == null || rows().size() < 18 || !(boolean) loading.get(manager.get(f))) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            albums = f.getView() == null ? null : listView().findViewHolderForAdapterPosition(0);
        }
        assertEquals(18, rows().size());
        tap(albums.itemView);
        assertEquals(List.of("Live"), rows());
        // The second page starts after the hidden entries too: nothing twice, nothing missing.
        tap(view(R.id.tv_device_path));
        List<String> root = new ArrayList<>(List.of("Albums", "JL_REC"));
        for (int i = 1; i <= 17; i++) root.add(String.format("track%02d.mp3", i));
        assertEquals(root, rows());
        assertEquals(View.VISIBLE, row(19).findViewById(R.id.tv_load_end).getVisibility());
        // Search skips the hidden folders.
        tap(view(R.id.search));
        search("mp3");
        List<String> files = new ArrayList<>(root.subList(2, root.size()));
        files.add(0, "encore.mp3");
        assertEquals(files, rows());
        tap(view(R.id.search));
        // The card put in again (0x93) is read again, all of it once.
        speaker.insertCard(StandInSpeaker.SD, card);
        Rig.run(2000);
        assertEquals(root, rows());
    }
}
