package com.jieli.frahm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jieli.audio.base.JL_DataSetting;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.frahm.framework.MyPopupWindow;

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
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import speaker.StandInSpeaker;

/** Launch, the device list, connecting, leaving and the media button, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
    @Rule
    public TemporaryFolder cards = new TemporaryFolder();
    private final List<ActivityController<?>> built = new ArrayList<>();
    private StandInSpeaker[] speakers;
    private JL_BluetoothRcsp sdk;

    @Before
    public void setUp() throws Exception {
        // The SDK singleton and the shared popup outlive a test: a fresh SDK (no bonds, no
        // callbacks) and no popup left showing.
        Field instance = JL_BluetoothRcsp.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        MyPopupWindow.dismiss();
        speakers = Rig.host(cards.getRoot());
        sdk = JL_BluetoothRcsp.instantiate(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Newest first: the main screen's callback goes before anything else can run the looper.
        for (int i = built.size() - 1; i >= 0; i--) {
            if (!built.get(i).get().isDestroyed()) built.get(i).pause().stop().destroy();
        }
        StandInSpeaker.clearRange();
    }

    private <T extends Activity> T build(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        built.add(c);
        return c.get();
    }

    /** The shared popup's message while it shows, else null. */
    private static String popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (w == null || !w.isShowing()) return null;
        return ((TextView) w.getContentView().findViewById(R.id.pop_message)).getText().toString();
    }

    private static void clickPopupButton(int id) {
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(id).performClick();
    }

    /** The class of the next activity a started, past the permission prompt; null when none. */
    private static String started(Activity a) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        while (intent != null && intent.getComponent() == null) intent = shadowOf(a).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static void back(Activity a) {
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** The device list's rows as "name address status". */
    private static List<String> rows(Activity list) {
        ListView view = list.findViewById(R.id.device_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.device_name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.device_address)).getText() + " "
                    + ((TextView) row.findViewById(R.id.connection_state)).getText());
        }
        return rows;
    }

    private static int rowOf(Activity list, StandInSpeaker speaker) {
        ListView view = list.findViewById(R.id.device_list);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            if (JL_BluetoothRcsp.deviceEquals((BluetoothDevice) view.getAdapter().getItem(i), speaker.getDevice())) return i;
        }
        return -1;
    }

    private static void tap(Activity list, StandInSpeaker speaker) {
        ListView view = list.findViewById(R.id.device_list);
        int i = rowOf(list, speaker);
        view.performItemClick(view.getAdapter().getView(i, null, view), i, i);
    }

    /** What a long press on a row does: the list's item long-click. */
    private static void longPress(Activity list, StandInSpeaker speaker) {
        ListView view = list.findViewById(R.id.device_list);
        int i = rowOf(list, speaker);
        view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(i, null, view), i, i);
    }

    /** Launch: permissions asked, the last speaker reconnected, Back asks, the device list after 1.5 s. */
    @Test
    public void launchReconnectsTheLastSpeakerThenOpensTheDeviceList() {
        BluetoothDevice last = speakers[0].getDevice();
        JL_DataSetting.saveLastConnectedDevice(RuntimeEnvironment.getApplication(), last.getAddress());
        Activity welcome = build(WelcomeActivity.class, null);
        assertTrue(Arrays.asList(shadowOf(welcome).getLastRequestedPermission().requestedPermissions)
                .contains(android.Manifest.permission.ACCESS_COARSE_LOCATION));
        Rig.grantPermissions(welcome);
        Rig.run(1000);
        assertTrue(JL_BluetoothRcsp.deviceEquals(last, sdk.getConnectedDevice()));
        assertTrue(sdk.isPaired(last));

        back(welcome);
        assertEquals(text(R.string.quit_asking), popup());
        clickPopupButton(R.id.pop_button_2);
        assertNull(popup());
        assertNull(started(welcome));
        Rig.run(500);
        assertEquals(BluetoothDeviceActivity.class.getName(), started(welcome));
        assertTrue(welcome.isFinishing());
    }

    /** Device list: a scan on resume lists each speaker once; refresh stops a scan or clears and rescans. */
    @Test
    public void deviceListScansAndRefreshes() {
        Activity list = build(BluetoothDeviceActivity.class, null);
        View searching = list.findViewById(R.id.bt_state_search);
        View refresh = list.findViewById(R.id.bt_fresh);
        Rig.run(10);
        assertEquals(View.VISIBLE, searching.getVisibility());
        Rig.run(500);
        List<String> both = Arrays.asList("Frahm Living Room 00:11:22:33:44:01 ", "Frahm Kitchen 00:11:22:33:44:02 ");
        assertEquals(both, rows(list));
        Rig.run(5000);
        assertEquals(View.GONE, searching.getVisibility());

        StandInSpeaker.takeOutOfRange(speakers[1]);
        refresh.performClick();
        assertEquals(0, rows(list).size());
        Rig.run(500);
        assertEquals(View.VISIBLE, searching.getVisibility());
        assertEquals(both.subList(0, 1), rows(list));
        refresh.performClick();
        Rig.run(10);
        assertEquals(View.GONE, searching.getVisibility());
        assertEquals(both.subList(0, 1), rows(list));
    }

    /** Connect: a tap connects, pairs, saves the speaker and opens the main screen. */
    @Test
    public void tapConnectsPairsAndOpensTheMainScreen() {
        Activity list = build(BluetoothDeviceActivity.class, null);
        Rig.run(500);
        BluetoothDevice one = speakers[0].getDevice();
        assertFalse(sdk.isPaired(one));
        tap(list, speakers[0]);
        assertEquals("Frahm Living Room 00:11:22:33:44:01 " + text(R.string.device_connecting), rows(list).get(0));
        Rig.run(2000);
        assertTrue(JL_BluetoothRcsp.deviceEquals(one, sdk.getConnectedDevice()));
        assertTrue(sdk.isPaired(one));
        assertEquals(one.getAddress(), JL_DataSetting.getLastConnectedDevice(list));
        assertEquals(MainActivity.class.getName(), started(list));
        assertTrue(list.isFinishing());
    }

    /** Connect: long-press drops the connected speaker only; a tap on the connected one opens the main screen at once. */
    @Test
    public void longPressDisconnectsAndTapOnTheConnectedSpeakerOpensMain() {
        Activity list = build(BluetoothDeviceActivity.class, null);
        Rig.run(500);
        tap(list, speakers[0]);
        Rig.run(600);
        assertTrue(JL_BluetoothRcsp.deviceEquals(speakers[0].getDevice(), sdk.getConnectedDevice()));
        longPress(list, speakers[1]);
        assertTrue(JL_BluetoothRcsp.deviceEquals(speakers[0].getDevice(), sdk.getConnectedDevice()));
        tap(list, speakers[0]);
        assertEquals(MainActivity.class.getName(), started(list));
        longPress(list, speakers[0]);
        assertNull(sdk.getConnectedDevice());
        Rig.run(3000); // a speaker let go of is not connected again
        assertNull(sdk.getConnectedDevice());
        // A tap on another speaker lets the connected one go and connects the tapped one.
        tap(list, speakers[0]);
        Rig.run(600);
        tap(list, speakers[1]);
        Rig.run(3000);
        assertTrue(JL_BluetoothRcsp.deviceEquals(speakers[1].getDevice(), sdk.getConnectedDevice()));
    }

    /** The app's way to the main screen: the device list, a tap on the first speaker. */
    private MainActivity openMain() {
        Activity list = build(BluetoothDeviceActivity.class, null);
        Rig.run(500);
        tap(list, speakers[0]);
        Rig.run(2000);
        MainActivity main = build(MainActivity.class, shadowOf(list).getNextStartedActivity());
        Rig.run(1000);
        return main;
    }

    /** Leaving: Back asks quit_asking; Quit disconnects and unpairs the speaker (before the process ends). */
    @Test
    public void backOnTheMainScreenQuitsDisconnectingAndUnpairing() {
        MainActivity main = openMain();
        BluetoothDevice one = speakers[0].getDevice();
        back(main);
        assertEquals(text(R.string.quit_asking), popup());
        clickPopupButton(R.id.pop_button_1);
        assertTrue(sdk.isPaired(one));
        // Runs the looper task by task up to the disconnect; the exit it then posts is not run.
        for (int i = 0; i < 200 && sdk.getConnectedDevice() != null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(sdk.getConnectedDevice());
        assertFalse(sdk.isPaired(one));
    }

    /** Leaving: the speaker dropping shows device_disconnected on the main screen. */
    @Test
    public void droppedSpeakerShowsDeviceDisconnected() {
        openMain();
        assertNull(popup());
        StandInSpeaker.takeOutOfRange(speakers[0]);
        Rig.run(100);
        assertEquals(text(R.string.device_disconnected), popup());
    }

    /** Media button: the manifest's receiver takes the MEDIA_BUTTON broadcast and aborts it. */
    @Test
    public void mediaButtonBroadcastIsTakenAndAborted() {
        final List<Intent> lower = new ArrayList<>();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        filter.setPriority(0);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                lower.add(intent);
            }
        }, filter);
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(press, null);
        Rig.run(10);
        assertTrue(lower.isEmpty());
    }

    /** Retry rule: a speaker that does not answer is tried 1 + 4 times, then unpaired with device_connect_failed. */
    @Test
    public void silentSpeakerIsRetriedFourTimesThenUnpaired() {
        Activity list = build(BluetoothDeviceActivity.class, null);
        Rig.run(500);
        final BluetoothDevice one = speakers[0].getDevice();
        shadowOf(one).setCreatedBond(true);
        shadowOf(one).setBondState(BluetoothDevice.BOND_BONDED);
        final int[] failures = {0};
        sdk.registerBluetoothCallback(new JL_BluetoothRcspCallback() {
            @Override
            public void onConnection(BluetoothDevice device, int status) {
                if (status != 0 && JL_BluetoothRcsp.deviceEquals(one, device)) failures[0]++;
            }
        });
        StandInSpeaker.takeOutOfRange(speakers[0]);
        tap(list, speakers[0]);
        Rig.run(2400);
        assertEquals(4, failures[0]);
        assertNull(popup());
        Rig.run(5000);
        assertEquals(5, failures[0]);
        assertEquals(text(R.string.device_connect_failed), popup());
        assertEquals(BluetoothDevice.BOND_NONE, one.getBondState());
        assertEquals("Frahm Living Room 00:11:22:33:44:01 ", rows(list).get(rowOf(list, speakers[0])));
        clickPopupButton(R.id.pop_button_1);
        assertNull(popup());
    }

    /** A refused permission leaves only the no_permission exit popup: no Bluetooth, no device list. */
    @Test
    public void refusedPermissionShowsTheExitPopup() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Activity welcome = build(WelcomeActivity.class, null);
        String[] asked = shadowOf(welcome).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        results[1] = PackageManager.PERMISSION_DENIED;
        welcome.onRequestPermissionsResult(shadowOf(welcome).getLastRequestedPermission().requestCode, asked, results);
        assertEquals(text(R.string.no_permission), popup());
        View popupView = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(View.GONE, popupView.findViewById(R.id.pop_button_2_layout).getVisibility());
        assertEquals(text(R.string.quit), ((TextView) popupView.findViewById(R.id.pop_button_1)).getText().toString());
        Rig.run(2000);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertNull(started(welcome));
    }

    /** No BLE, then no adapter at all: the bt_state_no_ble and bt_state_off exit popups. */
    @Test
    public void noBleOrNoAdapterShowsTheirExitPopups() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        Activity welcome = build(WelcomeActivity.class, null);
        Rig.grantPermissions(welcome);
        Rig.run(1100);
        assertEquals(text(R.string.bt_state_no_ble), popup());
        assertEquals(text(R.string.exit), ((TextView) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.pop_button_1)).getText().toString());
        Rig.run(1000); // this welcome leaves
        MyPopupWindow.dismiss();
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        build(WelcomeActivity.class, null);
        Rig.run(1100);
        assertEquals(text(R.string.bt_state_off), popup());
    }

    /** The list keeps the connected speaker through a resume and a refresh, and lists it once. */
    @Test
    public void deviceListKeepsTheConnectedSpeakerOnce() {
        ActivityController<BluetoothDeviceActivity> c = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        built.add(c);
        Rig.run(500);
        tap(c.get(), speakers[0]);
        Rig.run(600);
        c.pause().resume(); // as the pairing prompt does, with the speaker connected
        String one = "Frahm Living Room 00:11:22:33:44:01 " + text(R.string.device_connecting);
        List<String> both = Arrays.asList(one, "Frahm Kitchen 00:11:22:33:44:02 ");
        assertEquals(both.subList(0, 1), rows(c.get()));
        Rig.run(400);
        assertEquals(both, rows(c.get()));
        View refresh = c.get().findViewById(R.id.bt_fresh);
        refresh.performClick(); // stops the running scan
        refresh.performClick(); // clears and scans again
        assertEquals(both.subList(0, 1), rows(c.get()));
        Rig.run(400);
        assertEquals(both, rows(c.get()));
    }

    /** A tap on the logo opens the device list at once, and only once; a closed welcome opens none. */
    @Test
    public void logoTapOpensTheDeviceListOnce() {
        Activity welcome = build(WelcomeActivity.class, null);
        Rig.grantPermissions(welcome);
        Rig.run(300);
        welcome.findViewById(R.id.welcome_text).performClick();
        assertEquals(BluetoothDeviceActivity.class.getName(), started(welcome));
        Rig.run(2000);
        assertNull(started(welcome));
        welcome = build(WelcomeActivity.class, null); // permissions already granted
        Rig.run(300);
        built.remove(built.size() - 1).pause().stop().destroy();
        Rig.run(2000);
        assertNull(started(welcome));
    }
}
