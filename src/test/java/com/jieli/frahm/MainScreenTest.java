/*
 * Drives the main screen through the speaker object hosted by the base class and through the
 * callbacks registered with the SDK, then checks the views against the speaker's own state. Each
 * test calls open(), then acts by clicks, touches, keys or delivered frames, and gives the app's
 * timed work time with Rig.run. It reads back both the views and the speaker's system answer from
 * state(). Speaker state set with handle before open() lets a test check that the start path reads
 * it. The helpers all use the activity field a, so open() must run first.
 */
package com.jieli.frahm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.frahm.framework.MyPopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import speaker.StandInSpeaker;

/** The main screen: start, switches, mode tabs, AUX, volume and EQ, and the frames they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends MainScreenBase {
    /**
     * Text colour of the marked mode tab or EQ preset; the tests compare colours against it to
     * tell which tab or preset is selected.
     */
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * The 700 ms run after the click lets a command's round trip to the speaker, and the redraw it
     * causes, finish before the caller asserts.
     */
    private void click(int id) {
        a.findViewById(id).performClick();
        Rig.run(700);
    }

    private int image(int id) {
        // Gives the resource id the drawable was created from, so icons compare directly with
        // R.drawable ids.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private int color(int id) {
        return ((TextView) a.findViewById(id)).getCurrentTextColor();
    }

    private SeekBar bar(int id) {
        return a.findViewById(id);
    }

    /** A touch at x, y on the view, down then up, as a finger does. */
    private static void touch(View v, float x, float y) {
        // Both events share down time t, and the up comes 50 ms later at the same point, so the
        // view sees a tap and not a drag; on a SeekBar the progress follows x.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        Rig.run(700);
    }

    private void key(int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The speaker's own system answer: {max volume, volume, mode, EQ mask, 6 x 10 gains}. */
    private byte[] state() {
        // Index 1 is the volume, 2 the mode and 3 the EQ mask; from 4 come six groups of ten
        // gains, so group g, band b sits at 4 + 10 * g + (b - 1). For example, 4 + 10 is band 1 of
        // the second group.
        return speaker.handle(new byte[]{(byte) 0x85}).payload;
    }

    /** The speaker's light (0) or power (1) switch; its report of it reaches the app at once. */
    private int switchState(int target) {
        // The switch state is read from the answer's data; the 50 ms run lets its report reach the
        // app before the caller checks the icons.
        int state = speaker.handle(new byte[]{(byte) 0x92, (byte) target, 2}).data;
        Rig.run(50);
        return state;
    }

    private String popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Null when no popup has been shown or the latest one is closed, so a test can tell a
        // message from no message.
        return w != null && w.isShowing() ? ((TextView) w.getContentView().findViewById(R.id.pop_message)).getText().toString() : null;
    }

    /** Hands a report to every callback registered with the SDK, as the SDK does with a speaker's frame. */
    @SuppressWarnings("unchecked")
    private static void deliver(Consumer<JL_BluetoothRcspCallback> report) throws Exception {
        // getDeclaredField throws NoSuchFieldException if the SDK class has no field named
        // callbacks.
        Field f = JL_BluetoothRcsp.class.getDeclaredField("callbacks");
        f.setAccessible(true);
        // Iterates a copy, so a callback that registers or unregisters while handling the report
        // cannot throw ConcurrentModificationException mid-loop.
        for (JL_BluetoothRcspCallback c : new ArrayList<>((List<JL_BluetoothRcspCallback>) f.get(JL_BluetoothRcsp.instantiate(null)))) {
            report.accept(c);
        }
        // Lets the work the callbacks posted run before the caller asserts.
        Rig.run(0);
    }

    // ---- jobs ----

    @Test
    public void startShowsTheSpeakersModeVolumeAndEq() {
        // These are set before open(), so the start must read the speaker rather than use
        // defaults: volume 7, the AUX tab, and the rock preset with band 1 at gain 5.
        speaker.handle(new byte[]{(byte) 0x83, 7});
        speaker.handle(new byte[]{(byte) 0x86, 0, 2});
        speaker.handle(new byte[]{(byte) 0x84, 3});
        open();
        assertEquals(R.drawable.switch_on, image(R.id.power_switch_btn));
        assertEquals(R.drawable.switch_on, image(R.id.light_switch_btn));
        assertEquals(16, bar(R.id.voice_seek_bar).getMax());
        assertEquals(7, bar(R.id.voice_seek_bar).getProgress());
        assertTrue(a.mAuxFragment.isVisible());
        assertFalse(a.mBTFragment.isAdded());
        assertEquals(WHITE, color(R.id.mode_aux));
        assertEquals(WHITE, color(R.id.eq_rock));
        // Band progress is gain plus 12: rock's band 1 gain of 5 shows as 17, and its band 4 gain
        // of -1 shows as 11.
        assertEquals(5 + 12, bar(R.id.eq_band_1).getProgress());
        assertEquals(-1 + 12, bar(R.id.eq_band_4).getProgress());
        // Polling every 500 ms brings what the speaker changes by itself.
        speaker.handle(new byte[]{(byte) 0x83, 3});
        Rig.run(600);
        assertEquals(3, bar(R.id.voice_seek_bar).getProgress());
    }

    @Test
    public void powerAndLightSwitches() {
        open();
        // Each click is followed by reading the switch back from the speaker, so the test checks
        // both what the app sent and how it redrew.
        click(R.id.light_switch_btn);
        assertEquals(0, switchState(0));
        assertEquals(R.drawable.switch_off, image(R.id.light_switch_btn));
        click(R.id.light_switch_btn);
        assertEquals(1, switchState(0));
        assertEquals(R.drawable.switch_on, image(R.id.light_switch_btn));
        click(R.id.power_switch_btn);
        assertEquals(0, switchState(1));
        assertEquals(R.drawable.switch_off, image(R.id.power_switch_btn));
        // Turning power off also shows the light switch as off.
        assertEquals(R.drawable.switch_off, image(R.id.light_switch_btn));
        // Power off: the other buttons do nothing.
        click(R.id.voice_inc);
        click(R.id.voice_mute);
        click(R.id.mode_fm);
        // Volume 10 and mode 0 are what the speaker held before the clicks, so none of the volume,
        // mute or FM clicks reached it.
        assertEquals(10, state()[1]);
        assertEquals(0, state()[2]);
        assertEquals(10, bar(R.id.voice_seek_bar).getProgress());
        assertEquals(R.drawable.mute_off, image(R.id.voice_mute));
        assertFalse(a.mFmFragment.isAdded());
        click(R.id.power_switch_btn);
        assertEquals(1, switchState(1));
        assertEquals(R.drawable.switch_on, image(R.id.power_switch_btn));
        assertEquals(R.drawable.switch_on, image(R.id.light_switch_btn));
        click(R.id.mode_fm);
        assertEquals(2, state()[2]);
        assertTrue(a.mFmFragment.isVisible());
    }

    @Test
    public void modeTabsSwitchTheSpeakerAndTheFragment() {
        open();
        assertTrue(a.mBTFragment.isVisible());
        click(R.id.mode_fm);
        // In the speaker's answer, mode 2 is FM and mode 1 is USB.
        assertEquals(2, state()[2]);
        assertTrue(a.mFmFragment.isVisible());
        assertFalse(a.mBTFragment.isVisible());
        assertEquals(WHITE, color(R.id.mode_fm));
        click(R.id.mode_usb);
        assertEquals(1, state()[2]);
        assertTrue(a.mUsbModeFragment.isVisible());
        assertFalse(a.mFmFragment.isVisible());
        assertEquals(WHITE, color(R.id.mode_usb));
        // Inside music mode the other storage comes by deviceMusicSetNextDevice.
        click(R.id.mode_sd);
        assertTrue(a.mSdcardModeFragment.isVisible());
        assertFalse(a.mUsbModeFragment.isVisible());
        // The stick is pulled out; the USB tab then finds none.
        speaker.removeCard(StandInSpeaker.USB);
        Rig.run(1000);
        // Removing the USB card while on SD leaves the SD tab in place; only the next USB tap
        // reports that no stick is there, and SD stays shown.
        assertTrue(a.mSdcardModeFragment.isVisible());
        click(R.id.mode_usb);
        assertEquals(a.getString(R.string.no_usb_device), popup());
        assertTrue(a.mSdcardModeFragment.isVisible());
    }

    @Test
    public void auxPlayPause() {
        open();
        click(R.id.mode_aux);
        // Mode 3 is AUX; pause_drawable is the icon shown while playing, and each click flips it.
        assertEquals(3, state()[2]);
        assertTrue(a.mAuxFragment.isVisible());
        assertEquals(R.drawable.pause_drawable, image(R.id.playOrPause));
        click(R.id.playOrPause);
        assertEquals(R.drawable.play_drawable, image(R.id.playOrPause));
        click(R.id.playOrPause);
        assertEquals(R.drawable.pause_drawable, image(R.id.playOrPause));
    }

    @Test
    public void volumeBarButtonsAndMute() {
        open();
        SeekBar volume = bar(R.id.voice_seek_bar);
        // x is a quarter of the track between the paddings, so with a max of 16 the touch lands on
        // progress 4, and the same 4 reaches the speaker.
        touch(volume, volume.getPaddingLeft() + (volume.getWidth() - volume.getPaddingLeft() - volume.getPaddingRight()) / 4f, volume.getHeight() / 2f);
        assertEquals(4, volume.getProgress());
        assertEquals(4, state()[1]);
        click(R.id.voice_inc);
        assertEquals(5, volume.getProgress());
        assertEquals(5, state()[1]);
        click(R.id.voice_dec);
        assertEquals(4, volume.getProgress());
        assertEquals(4, state()[1]);
        Rig.run(1500);
        // Mute sends volume 0; the next click restores the 4 held before, not a default.
        click(R.id.voice_mute);
        assertEquals(0, state()[1]);
        assertEquals(0, volume.getProgress());
        assertEquals(R.drawable.mute_on, image(R.id.voice_mute));
        click(R.id.voice_mute);
        assertEquals(4, state()[1]);
        assertEquals(4, volume.getProgress());
        assertEquals(R.drawable.mute_off, image(R.id.voice_mute));
    }

    @Test
    public void eqPanelPresetsBandsResetAndClose() {
        open();
        click(R.id.eq);
        // Opening the panel makes the play controls INVISIBLE; closing it sets the panel to GONE.
        assertEquals(View.VISIBLE, a.findViewById(R.id.eq_container).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.play_control).getVisibility());
        click(R.id.eq_rock);
        // Rock is mask 2, and its ten gains start at state index 14.
        assertEquals(2, state()[3]);
        assertEquals(WHITE, color(R.id.eq_rock));
        assertEquals(5 + 12, bar(R.id.eq_band_1).getProgress());
        // A tap at the top of band 1 sends all ten gains of rock, the first now +12.
        touch(a.findViewById(R.id.eq_band_1), 5, 0);
        assertEquals(24, bar(R.id.eq_band_1).getProgress());
        assertEquals(12, state()[4 + 10]);
        assertEquals(4, state()[4 + 10 + 1]);
        // Reset sends rock's own gains again: band 1 returns to 5 on the speaker and to 17 on the
        // bar.
        click(R.id.eq_reset);
        assertEquals(5, state()[4 + 10]);
        assertEquals(5 + 12, bar(R.id.eq_band_1).getProgress());
        click(R.id.eq_back);
        assertEquals(View.GONE, a.findViewById(R.id.eq_container).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_control).getVisibility());
        click(R.id.eq);
        // A volume key while the panel is open closes it, just as the back button does.
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(View.GONE, a.findViewById(R.id.eq_container).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play_control).getVisibility());
    }

    // ---- rules, branches and error paths ----

    @Test
    public void powerAndLightReports() {
        // The speaker is off when the app asks: the first report off makes the app switch it on.
        speaker.handle(new byte[]{(byte) 0x92, 1, 0});
        open();
        assertEquals(1, switchState(1));
        assertEquals(R.drawable.switch_on, image(R.id.power_switch_btn));
        assertEquals(16, bar(R.id.voice_seek_bar).getMax()); // the start went on once it was on
        // Later reports only redraw the switches; power off holds the buttons.
        speaker.handle(new byte[]{(byte) 0x92, 0, 0});
        Rig.run(600);
        // The report {0x92, 0, 0} turns only the light icon off; the next report, for target 1,
        // turns the power icon off.
        assertEquals(R.drawable.switch_off, image(R.id.light_switch_btn));
        assertEquals(R.drawable.switch_on, image(R.id.power_switch_btn));
        speaker.handle(new byte[]{(byte) 0x92, 1, 0});
        Rig.run(600);
        assertEquals(R.drawable.switch_off, image(R.id.power_switch_btn));
        click(R.id.mode_fm);
        // With power turned off by a report, the FM tap leaves mode 0, and the app does not switch
        // power back on.
        assertEquals(0, state()[2]);
        assertEquals(0, switchState(1));
    }

    @Test
    public void modeStateAndCardFrames() throws Exception {
        open();
        // Mode values 9 and -1 match no tab, so the screen stays on BT with that tab marked.
        deliver(c -> c.onDeviceCommand(new byte[]{(byte) 0x84, 9}, null));
        deliver(c -> c.onDeviceCommand(new byte[]{(byte) 0x84, -1}, null));
        assertTrue(a.mBTFragment.isVisible());
        assertEquals(WHITE, color(R.id.mode_bt));
        // The phone-music play state: 2 playing, 3 paused, others leave the icon.
        deliver(c -> c.onDeviceCommand(new byte[]{1, 0, 2, 2}, null));
        assertEquals(R.drawable.pause_drawable, image(R.id.playOrPause));
        // 4 is neither 2 nor 3, so the pause icon from the frame before stays.
        deliver(c -> c.onDeviceCommand(new byte[]{1, 0, 2, 4}, null));
        assertEquals(R.drawable.pause_drawable, image(R.id.playOrPause));
        deliver(c -> c.onDeviceCommand(new byte[]{1, 0, 2, 3}, null));
        assertEquals(R.drawable.play_drawable, image(R.id.playOrPause));
        deliver(c -> c.onDeviceCommand(new byte[]{(byte) 0x84, 2}, null));
        assertTrue(a.mFmFragment.isVisible());
        assertFalse(a.mBTFragment.isVisible());
        // A card change {0x93, storage} shows that storage's tab.
        deliver(c -> c.onDeviceCommand(new byte[]{(byte) 0x93, 2}, null));
        assertTrue(a.mUsbModeFragment.isVisible());
        assertEquals(WHITE, color(R.id.mode_usb));
        // Storage 2 shows the USB tab and storage 1 the SD tab; each hides the other.
        deliver(c -> c.onDeviceCommand(new byte[]{(byte) 0x93, 1}, null));
        assertTrue(a.mSdcardModeFragment.isVisible());
        assertFalse(a.mUsbModeFragment.isVisible());
    }

    @Test
    public void eqMaskRuleAndGainOffset() throws Exception {
        open();
        click(R.id.eq);
        // The lowest of the six mask bits picks the preset; none of them picks the first.
        deliver(c -> c.onCurrentEQCallback(0x14));
        assertEquals(WHITE, color(R.id.eq_country));
        assertEquals(2 + 12, bar(R.id.eq_band_1).getProgress());
        deliver(c -> c.onCurrentEQCallback(0x40));
        assertEquals(WHITE, color(R.id.eq_pop));
        assertEquals(-1 + 12, bar(R.id.eq_band_1).getProgress());
        Rig.run(600);
        // Band progress 0..24 is gain -12..+12.
        View band = a.findViewById(R.id.eq_band_10);
        // y at the bar's height is its bottom, progress 0, which is gain -12. The speaker holds it
        // at index 4 + 50 + 9, band 10 of the sixth group, while that group's band 1 stays 0.
        touch(band, 5, band.getHeight());
        assertEquals(0, bar(R.id.eq_band_10).getProgress());
        assertEquals(-12, state()[4 + 50 + 9]);
        touch(band, 5, 0);
        assertEquals(12, state()[4 + 50 + 9]);
        assertEquals(0, state()[4 + 50]);
    }

    @Test
    public void speakerErrorsShowTheirMessages() {
        // With both cards removed before open, the SD tab shows no_sd_device, and the speaker
        // stays in mode 0 with BT shown.
        speaker.removeCard(StandInSpeaker.SD);
        speaker.removeCard(StandInSpeaker.USB);
        open();
        click(R.id.mode_sd);
        assertEquals(a.getString(R.string.no_sd_device), popup());
        assertTrue(a.mBTFragment.isVisible());
        assertEquals(0, state()[2]);
        MyPopupWindow.dismiss();
        click(R.id.mode_fm);
        // In FM with no storage, record fails with err_no_device; started during a scan, it fails
        // with err_busy instead.
        click(R.id.record);
        assertEquals(a.getString(R.string.err_no_device), ShadowToast.getTextOfLatestToast());
        click(R.id.search_channel);
        click(R.id.record);
        assertEquals(a.getString(R.string.err_busy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void volumeFloor() {
        // At 0 the minus button sends nothing: a -1 would reach the speaker as 255, its loudest.
        speaker.handle(new byte[]{(byte) 0x83, 0});
        open();
        click(R.id.voice_dec);
        Rig.run(1500);
        assertEquals(0, bar(R.id.voice_seek_bar).getProgress());
        assertEquals(0, state()[1]);
    }
}
