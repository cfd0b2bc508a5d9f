/*
 * Stand-in replacement for the speaker maker's Bluetooth SDK, written from the app's calls only.
 * It works through Android's BluetoothAdapter and BluetoothDevice where Android has the call
 * (enable, discovery, remote devices, bonds) and talks to the stand-in speakers
 * (speaker.StandInSpeaker) for the rest; their class comment lists the frames.
 *
 * Everything runs on the main thread, and every answer and event comes later through the main
 * looper, never inside the call that caused it. Commands go out one at a time; the reply reaches
 * the command's JL_BluetoothRcspRespond first, then the frames the speaker sent arrive one by one,
 * FRAME_MS apart, each to every registered callback's onDeviceCommand, and attribute frames of the
 * music and radio modes also to the typed callbacks.
 *
 * "The phone has BLE" is PackageManager.FEATURE_BLUETOOTH_LE (under Robolectric, set it through
 * the package manager's shadow). The instance lives as long as the process, with its bonds and
 * registered callbacks; StandInSpeaker.clearRange() drops a link a test left up.
 */
package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.util.SparseIntArray;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import speaker.StandInSpeaker;

public class JL_BluetoothRcsp {
    public static final int ATTR_CURRENT_PLAY_TIME = StandInSpeaker.MUSIC_TIME;
    public static final int ATTR_TOTAL_TIME = StandInSpeaker.MUSIC_TOTAL;

    private static final String TAG = "JL_BluetoothRcsp";
    private static final int CONNECT_MS = 500;
    private static final int BOND_MS = 300;
    private static final int FOUND_MS = 300;
    private static final int SCAN_MS = 5000;
    private static final int FRAME_MS = 40;
    private static final int[] POLLED_MUSIC = {StandInSpeaker.MUSIC_DEVICE, StandInSpeaker.MUSIC_STATE,
            StandInSpeaker.MUSIC_PLAY_MODE, StandInSpeaker.MUSIC_CLUSTER, StandInSpeaker.MUSIC_NAME};
    private static final ParcelUuid[] SPEAKER_UUIDS = {
            ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB"),  // hands-free
            ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB"),  // audio sink
            ParcelUuid.fromString("0000110E-0000-1000-8000-00805F9B34FB")}; // remote control

    private static JL_BluetoothRcsp instance;

    /** The playing file as the speaker last reported it. */
    public static class StateInfo {
        public int cluster;
        public String fileNmae = "";
    }

    /** One command waiting to go out. */
    private static class Pending {
        final byte[] frame;
        final JL_BluetoothRcspRespond respond;

        Pending(byte[] frame, JL_BluetoothRcspRespond respond) {
            this.frame = frame;
            this.respond = respond;
        }
    }

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<JL_BluetoothRcspCallback> callbacks = new ArrayList<>();
    private final Set<String> bonded = new HashSet<>();
    private final Queue<Pending> queue = new ArrayDeque<>();
    private final Queue<byte[]> incoming = new ArrayDeque<>();
    private Pending inFlight;
    private StandInSpeaker speaker;
    private BluetoothDevice connecting;
    private boolean scanning;
    private int scanType;
    private boolean stateOn = true;
    private int pollMs;
    private boolean log;
    private byte phoneMusicMode = -1, deviceMusicMode = -1, radioMode = -1, lineInMode = -1;
    private byte currentMode = -1;
    private byte musicDevice;
    private StateInfo stateInfo = new StateInfo();

    private JL_BluetoothRcsp() {
    }

    /** The one shared instance; later callers may pass null. */
    public static synchronized JL_BluetoothRcsp instantiate(Context context) {
        if (instance == null) instance = new JL_BluetoothRcsp();
        if (instance.context == null && context != null) instance.context = context.getApplicationContext();
        return instance;
    }

    /** True only when the callback was not registered yet. */
    public boolean registerBluetoothCallback(JL_BluetoothRcspCallback callback) {
        if (callback == null || callbacks.contains(callback)) return false;
        return callbacks.add(callback);
    }

    public boolean unregisterBluetoothCallback(JL_BluetoothRcspCallback callback) {
        return callbacks.remove(callback);
    }

    public void setLogStatus(int level) {
        log = level > 0;
    }

    // ---- adapter and scan ----

    /** Turns the adapter on if needed, then reports onAdapterStatus(enabled, the phone has BLE). */
    @SuppressWarnings("deprecation")
    public void enable() {
        BluetoothAdapter adapter = adapter();
        if (adapter != null && !adapter.isEnabled()) adapter.enable();
        final boolean enabled = adapter != null && adapter.isEnabled();
        final boolean ble = context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        handler.post(() -> {
            for (JL_BluetoothRcspCallback callback : callbacks()) callback.onAdapterStatus(enabled, ble);
        });
    }

    /** 0 classic (BR/EDR) discovery, 1 BLE. */
    public void setScanType(int type) {
        scanType = type;
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Reports every stand-in speaker in range, then ends by itself after SCAN_MS; restarts a running scan. */
    public int startScan() {
        BluetoothAdapter adapter = adapter();
        if (adapter == null || !adapter.isEnabled()) return 1;
        handler.removeCallbacks(scanFound);
        handler.removeCallbacks(scanEnd);
        scanning = true;
        adapter.startDiscovery();
        handler.post(() -> discoveryStatus(true));
        handler.postDelayed(scanFound, FOUND_MS);
        handler.postDelayed(scanEnd, SCAN_MS);
        return 0;
    }

    public void stopScan() {
        if (!scanning) return;
        scanning = false;
        handler.removeCallbacks(scanFound);
        handler.removeCallbacks(scanEnd);
        BluetoothAdapter adapter = adapter();
        if (adapter != null) adapter.cancelDiscovery();
        handler.post(() -> discoveryStatus(false));
    }

    private final Runnable scanFound = () -> {
        for (StandInSpeaker found : StandInSpeaker.inRange()) {
            for (JL_BluetoothRcspCallback callback : callbacks()) callback.onDiscovery(found.getDevice(), new byte[0]);
        }
    };

    private final Runnable scanEnd = this::stopScan;

    private void discoveryStatus(boolean start) {
        for (JL_BluetoothRcspCallback callback : callbacks()) callback.onDiscoveryStatus(scanType == 1, start);
    }

    // ---- devices, connection, bond and profiles ----

    /** The in-range speaker's own BluetoothDevice for this address, else Android's. */
    public BluetoothDevice getRemoteDevice(String address) {
        StandInSpeaker found = StandInSpeaker.inRange(address);
        if (found != null) return found.getDevice();
        BluetoothAdapter adapter = adapter();
        return adapter == null || address == null ? null : adapter.getRemoteDevice(address);
    }

    public static boolean isBleDevice(BluetoothDevice device) {
        return device != null && device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
    }

    public static boolean deviceEquals(BluetoothDevice a, BluetoothDevice b) {
        return a != null && b != null && a.getAddress().equals(b.getAddress());
    }

    /** The classic address behind a BLE one; the stand-in speakers use one address for both. */
    public String exchangeBluetoothAddress(String address) {
        return address;
    }

    public BluetoothDevice getConnectedDevice() {
        return speaker == null ? null : speaker.getDevice();
    }

    /**
     * Answers later with onConnection(device, 0), or 1 when no speaker with that address is in
     * range. Returns non-zero when it cannot try: no device, adapter off, or a link up. A newer
     * call replaces one still under way.
     */
    public int connectToDevice(final BluetoothDevice device) {
        BluetoothAdapter adapter = adapter();
        if (device == null || adapter == null || !adapter.isEnabled()) return 1;
        if (speaker != null) return 2;
        connecting = device;
        handler.postDelayed(() -> {
            if (connecting != device) return;
            connecting = null;
            StandInSpeaker found = StandInSpeaker.inRange(device.getAddress());
            if (found != null && found.connect(link(found))) {
                speaker = found;
                stateOn = true;
                currentMode = -1;
                musicDevice = 0;
                stateInfo = new StateInfo();
                connection(device, 0);
            } else {
                connection(device, 1);
            }
        }, CONNECT_MS);
        return 0;
    }

    private StandInSpeaker.Link link(final StandInSpeaker linked) {
        return new StandInSpeaker.Link() {
            @Override
            public void onFrame(byte[] frame) {
                if (speaker != linked) return;
                incoming.add(frame);
                if (incoming.size() == 1) handler.postDelayed(receive, FRAME_MS);
            }

            @Override
            public void onLost() {
                if (speaker != linked) return;
                dropLink();
                handler.post(() -> connection(linked.getDevice(), 2));
            }
        };
    }

    /** Null is ignored; the connected speaker is dropped, reported by onConnection(device, 2). */
    public void disconnectFromDevice(BluetoothDevice device) {
        if (device == null) return;
        if (deviceEquals(connecting, device)) connecting = null;
        if (speaker == null || !deviceEquals(speaker.getDevice(), device)) return;
        final BluetoothDevice dropped = speaker.getDevice();
        speaker.disconnect();
        dropLink();
        handler.post(() -> connection(dropped, 2));
    }

    /** The speaker's frames arrive one by one, FRAME_MS apart. */
    private final Runnable receive = new Runnable() {
        @Override
        public void run() {
            byte[] frame = incoming.poll();
            if (frame != null) deviceFrame(frame);
            if (!incoming.isEmpty()) handler.postDelayed(this, FRAME_MS);
        }
    };

    private void dropLink() {
        speaker = null;
        queue.clear();
        inFlight = null;
        incoming.clear();
        handler.removeCallbacks(receive);
    }

    private void connection(BluetoothDevice device, int status) {
        for (JL_BluetoothRcspCallback callback : callbacks()) callback.onConnection(device, status);
    }

    public boolean isPaired(BluetoothDevice device) {
        return device != null
                && (bonded.contains(device.getAddress()) || device.getBondState() == BluetoothDevice.BOND_BONDED);
    }

    /** Reports BOND_BONDING, then BOND_BONDED when the speaker is in range, else BOND_NONE. */
    public int pair(final BluetoothDevice device) {
        if (device == null) return 1;
        device.createBond();
        handler.post(() -> bondStatus(device, BluetoothDevice.BOND_BONDING));
        handler.postDelayed(() -> {
            boolean accepted = StandInSpeaker.inRange(device.getAddress()) != null;
            if (accepted) bonded.add(device.getAddress());
            bondStatus(device, accepted ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        }, BOND_MS);
        return 0;
    }

    public int unPair(String address) {
        return address == null ? 1 : unPair(getRemoteDevice(address));
    }

    public int unPair(final BluetoothDevice device) {
        if (device == null) return 1;
        boolean wasBonded = isPaired(device);
        bonded.remove(device.getAddress());
        device.removeBond();
        if (wasBonded) handler.post(() -> bondStatus(device, BluetoothDevice.BOND_NONE));
        return 0;
    }

    private void bondStatus(BluetoothDevice device, int status) {
        for (JL_BluetoothRcspCallback callback : callbacks()) callback.onBondStatus(device, status);
    }

    /** Reports the in-range speaker's services: hands-free, audio sink and remote control. */
    public int startServicesDiscovery(final BluetoothDevice device) {
        if (device == null || StandInSpeaker.inRange(device.getAddress()) == null) return 1;
        handler.post(() -> {
            for (JL_BluetoothRcspCallback callback : callbacks()) {
                callback.onDeviceUuidsDiscovery(device, SPEAKER_UUIDS.clone());
            }
        });
        return 0;
    }

    /** Every stand-in speaker has the hands-free profile. */
    public boolean deviceHasHfp(BluetoothDevice device) {
        return device != null && StandInSpeaker.inRange(device.getAddress()) != null;
    }

    public int connectByBreProfiles(String address) {
        return connectByBreProfiles(getRemoteDevice(address));
    }

    /** For a bonded speaker in range: HFP then A2DP, each CONNECTING then CONNECTED. */
    public int connectByBreProfiles(final BluetoothDevice device) {
        if (!isPaired(device) || StandInSpeaker.inRange(device.getAddress()) == null) return 1;
        handler.post(() -> {
            for (int state : new int[]{BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED}) {
                for (JL_BluetoothRcspCallback callback : callbacks()) callback.onHfpStatus(device, state);
            }
            for (int state : new int[]{BluetoothProfile.STATE_CONNECTING, BluetoothProfile.STATE_CONNECTED}) {
                for (JL_BluetoothRcspCallback callback : callbacks()) callback.onA2dpStatus(device, state);
            }
        });
        return 0;
    }

    // ---- commands ----

    /** False: only switch (0x92) frames go out, as while the speaker's power is off. */
    public void setState(boolean on) {
        stateOn = on;
    }

    /** Queues frame: 0, or 1 with no speaker connected, 2 for a non-switch frame while off. */
    public int sendCommandToDevice(byte[] frame, JL_BluetoothRcspRespond respond) {
        if (speaker == null || frame == null || frame.length == 0) return 1;
        if (!stateOn && frame[0] != (byte) StandInSpeaker.SWITCH) return 2;
        Pending pending = new Pending(frame.clone(), respond);
        if (inFlight == null) {
            inFlight = pending;
            handler.post(exchange);
        } else {
            queue.add(pending);
        }
        return 0;
    }

    /** Drops the commands still waiting; the one in flight is answered. */
    public void cleanCommandCache() {
        queue.clear();
    }

    private final Runnable exchange = new Runnable() {
        @Override
        public void run() {
            Pending pending = inFlight;
            if (pending == null || speaker == null) return;
            StandInSpeaker.Reply reply = speaker.handle(pending.frame);
            if (log) Log.d(TAG, "sent " + hex(pending.frame) + ", status " + reply.status);
            answer(pending, reply);
            inFlight = queue.poll();
            if (inFlight != null) handler.post(this);
        }
    };

    private void answer(Pending pending, StandInSpeaker.Reply reply) {
        int code = pending.frame[0] & 0xff;
        if (reply.status == 0 && code == StandInSpeaker.INFO) {
            currentMode = -1; // a screen that asks for the mode list is told the mode again
            List<String> modes = new ArrayList<>();
            for (int i = 1; i < reply.payload.length; i += 1 + (reply.payload[i] & 0xff)) {
                modes.add(new String(reply.payload, i + 1, reply.payload[i] & 0xff, StandardCharsets.UTF_8));
            }
            for (JL_BluetoothRcspCallback callback : callbacks()) {
                callback.onDeviceModeListCallback(new ArrayList<>(modes));
            }
        } else if (reply.status == 0 && code == StandInSpeaker.SYSTEM) {
            system(reply.payload);
        }
        if (pending.respond == null) return;
        if (reply.status == 0 && (code == StandInSpeaker.SYSTEM || code == StandInSpeaker.LIST)) {
            pending.respond.onRespond(reply.payload.clone());
        } else {
            pending.respond.onRespond(reply.status, reply.data);
        }
    }

    /** The 0x85 answer: {max volume, volume, mode, EQ preset mask, 6 x 10 gains}. */
    private void system(byte[] data) {
        for (JL_BluetoothRcspCallback callback : callbacks()) {
            List<int[]> presets = new ArrayList<>();
            for (int p = 0; p < 6; p++) {
                int[] gains = new int[10];
                for (int i = 0; i < 10; i++) gains[i] = data[4 + p * 10 + i];
                presets.add(gains);
            }
            callback.onMaxVolumeCallback(data[0] & 0xff);
            callback.onCurrentVolumeCallback(data[1] & 0xff);
            callback.onCurrentEQCallback(data[3] & 0xff);
            callback.onEQSLCallback(0x3f, presets);
        }
        if (data[2] != currentMode) deviceFrame(new byte[]{(byte) StandInSpeaker.MODE, data[2]});
    }

    /** A frame the speaker sent: to onDeviceCommand, and attribute frames to the typed callbacks. */
    private void deviceFrame(byte[] frame) {
        if (log) Log.d(TAG, "received " + hex(frame));
        int code = frame[0] & 0xff;
        int attribute = frame.length > 2 ? frame[2] : -1;
        boolean music = code == StandInSpeaker.ATTRIBUTE && frame[1] == deviceMusicMode;
        boolean radio = code == StandInSpeaker.ATTRIBUTE && frame[1] == radioMode;
        if (code == StandInSpeaker.MODE) currentMode = frame[1];
        if (music && attribute == StandInSpeaker.MUSIC_DEVICE) musicDevice = frame[3];
        if (music && attribute == StandInSpeaker.MUSIC_CLUSTER) stateInfo.cluster = readInt(frame, 3);
        if (music && attribute == StandInSpeaker.MUSIC_NAME) stateInfo.fileNmae = text(frame);
        SparseIntArray channels = new SparseIntArray();
        for (int i = 0; radio && attribute == StandInSpeaker.RADIO_CHANNELS && i < (frame[3] & 0xff); i++) {
            channels.put(i + 1, (frame[4 + 2 * i] & 0xff) << 8 | frame[5 + 2 * i] & 0xff);
        }
        for (JL_BluetoothRcspCallback callback : callbacks()) {
            callback.onDeviceCommand(frame, frame);
            if (music) musicAttribute(callback, attribute, frame);
            if (radio) radioAttribute(callback, attribute, frame, channels);
        }
    }

    private void musicAttribute(JL_BluetoothRcspCallback callback, int attribute, byte[] frame) {
        switch (attribute) {
            case StandInSpeaker.MUSIC_DEVICE:
                callback.onDeviceMusicDeviceIndexNumCallback(frame[3]);
                break;
            case StandInSpeaker.MUSIC_PLAY_MODE:
                callback.onDeviceMusicPlayModeCallback(frame[3]);
                break;
            case StandInSpeaker.MUSIC_CLUSTER:
                callback.onDeviceMusicCurrentFileClusterNumberCallback(readInt(frame, 3));
                break;
            case StandInSpeaker.MUSIC_NAME:
                callback.onDeviceMusicPlayFileNameCallback(text(frame));
                break;
            case StandInSpeaker.MUSIC_TIME:
                callback.onDeviceMusicCurrentPlayTimeCallback(readInt(frame, 3));
                break;
            case StandInSpeaker.MUSIC_TOTAL:
                callback.onDeviceMusicTotalTimeCallback(readInt(frame, 3));
                break;
        }
    }

    private void radioAttribute(JL_BluetoothRcspCallback callback, int attribute, byte[] frame,
                                SparseIntArray channels) {
        switch (attribute) {
            case StandInSpeaker.RADIO_FREQ:
                callback.onCurrentFreqCallback((frame[3] & 0xff) << 8 | frame[4] & 0xff);
                break;
            case StandInSpeaker.RADIO_CHANNELS:
                callback.onChannelListCallback(channels);
                break;
            case StandInSpeaker.RADIO_CHANNEL:
                callback.onCurrentChannelCallback(frame[3] & 0xff);
                break;
        }
    }

    /**
     * Every ms (0 stops it): the system query, then the current mode's attributes, but for the
     * music play time and total time, which the app asks for itself and counts on in between.
     */
    public void setDeviceInquireTimeInterval(int ms) {
        handler.removeCallbacks(poll);
        pollMs = ms;
        if (ms > 0) handler.postDelayed(poll, ms);
    }

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            sendCommandToDevice(new byte[]{(byte) StandInSpeaker.SYSTEM}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(byte[] data) {
                    getModeAttributeValue(data[2] == deviceMusicMode ? POLLED_MUSIC : null, data[2], null);
                }
            });
            handler.postDelayed(this, pollMs);
        }
    };

    /** Asks for attributes (null for all) of modeIndex; they come as frames if it is the current mode. */
    public int getModeAttributeValue(int[] attributes, byte modeIndex, JL_BluetoothRcspRespond respond) {
        int count = attributes == null ? 0 : attributes.length;
        byte[] frame = new byte[2 + count];
        frame[0] = StandInSpeaker.QUERY;
        frame[1] = modeIndex;
        for (int i = 0; i < count; i++) frame[2 + i] = (byte) attributes[i];
        return sendCommandToDevice(frame, respond);
    }

    // ---- mode indexes and the speaker's state as reported ----

    public byte getPhoneMusicModeIndex() {
        return phoneMusicMode;
    }

    public void setPhoneMusicModeIndex(byte index) {
        phoneMusicMode = index;
    }

    public byte getDeviceMusicModeIndex() {
        return deviceMusicMode;
    }

    public void setDeviceMusicModeIndex(byte index) {
        deviceMusicMode = index;
    }

    public byte getRadioModeIndex() {
        return radioMode;
    }

    public void setRadioModeIndex(byte index) {
        radioMode = index;
    }

    public byte getLineInModeIndex() {
        return lineInMode;
    }

    public void setLineInModeIndex(byte index) {
        lineInMode = index;
    }

    /** The mode the speaker last reported, -1 before any report. */
    public byte getCurrentDeviceMode() {
        return currentMode;
    }

    /** The music storage (SD 1, USB 2) the speaker last reported, 0 before any report. */
    public byte getDeviceMusicDeviceIndex() {
        return musicDevice;
    }

    public void setDeviceMusicDeviceIndex(byte index) {
        musicDevice = index;
    }

    public StateInfo getStateInfos() {
        return stateInfo;
    }

    // ---- typed commands ----

    public int setVolume(int volume, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{(byte) StandInSpeaker.VOLUME, (byte) volume}, respond);
    }

    public int selectEQ(byte mask, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{(byte) StandInSpeaker.EQ, 0, mask}, respond);
    }

    public int setEQ(byte mask, byte[] gains, JL_BluetoothRcspRespond respond) {
        byte[] frame = new byte[3 + gains.length];
        frame[0] = (byte) StandInSpeaker.EQ;
        frame[1] = 1;
        frame[2] = mask;
        System.arraycopy(gains, 0, frame, 3, gains.length);
        return sendCommandToDevice(frame, respond);
    }

    public int resetEQ(byte mask, JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{(byte) StandInSpeaker.EQ, 2, mask}, respond);
    }

    public int setNextEQ(JL_BluetoothRcspRespond respond) {
        return sendCommandToDevice(new byte[]{(byte) StandInSpeaker.EQ, 3, 0}, respond);
    }

    public int radioSaveFreqToChannel(int freq, JL_BluetoothRcspRespond respond) {
        return modeCommand(radioMode, StandInSpeaker.RADIO_SAVE, respond, (byte) (freq >> 8), (byte) freq);
    }

    public int radioScanAll(JL_BluetoothRcspRespond respond) {
        return modeCommand(radioMode, StandInSpeaker.RADIO_SCAN, respond, (byte) 1);
    }

    public int radioStopScan(JL_BluetoothRcspRespond respond) {
        return modeCommand(radioMode, StandInSpeaker.RADIO_SCAN, respond, (byte) 0);
    }

    /** Channels are numbered from 1. */
    public int radioSelectChannel(int channel, JL_BluetoothRcspRespond respond) {
        return modeCommand(radioMode, StandInSpeaker.RADIO_SELECT, respond, (byte) channel);
    }

    public int radioRemoveChannel(int channel, JL_BluetoothRcspRespond respond) {
        return modeCommand(radioMode, StandInSpeaker.RADIO_REMOVE, respond, (byte) channel);
    }

    /** {0x01, mode, attribute, value...}: a command to the speaker's current mode. */
    private int modeCommand(byte mode, int attribute, JL_BluetoothRcspRespond respond, byte... value) {
        byte[] frame = new byte[3 + value.length];
        frame[0] = StandInSpeaker.ATTRIBUTE;
        frame[1] = mode;
        frame[2] = (byte) attribute;
        System.arraycopy(value, 0, frame, 3, value.length);
        return sendCommandToDevice(frame, respond);
    }

    /** Music from the other storage; status 1 (data 32) when it is missing. */
    public int deviceMusicSetNextDevice(JL_BluetoothRcspRespond respond) {
        return modeCommand(deviceMusicMode, StandInSpeaker.MUSIC_NEXT_DEVICE, respond);
    }

    /** Play mode 1, 2, 4, 8, 16, then 1 again. */
    public int deviceMusicSetNextPlayMode(JL_BluetoothRcspRespond respond) {
        return modeCommand(deviceMusicMode, StandInSpeaker.MUSIC_NEXT_PLAY_MODE, respond);
    }

    public int deviceMusicPlayFile(JL_DevicePath path, JL_BluetoothRcspRespond respond) {
        if (path == null) return 1;
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        value.write(path.storage);
        clusters(value, path);
        return modeCommand(deviceMusicMode, StandInSpeaker.MUSIC_PLAY_FILE, respond, value.toByteArray());
    }

    // ---- storage listings ----

    /** The root folder "ROOT" of storage (SD 1, USB 2). */
    public JL_DevicePath getDeviceRootPath(int storage) {
        JL_DevicePath root = new JL_DevicePath(storage);
        root.append(new JL_FileInfoItem(StandInSpeaker.ROOT_CLUSTER, "ROOT", false));
        return root;
    }

    /**
     * Lists the folder at path: onRespond(byte[]) gets the folder itself, then up to count (0: all)
     * children from the path's start index, which getFileItems reads. The flag, false at every
     * call, has no use here.
     */
    public int getDirFiles(JL_DevicePath path, int count, boolean flag, JL_BluetoothRcspRespond respond) {
        if (path == null) return 1;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(StandInSpeaker.LIST);
        frame.write(path.storage);
        frame.write(path.startIndex >> 8);
        frame.write(path.startIndex);
        frame.write(Math.min(count, 255));
        clusters(frame, path);
        return sendCommandToDevice(frame.toByteArray(), respond);
    }

    public List<JL_FileInfoItem> getFileItems(byte[] data) {
        List<JL_FileInfoItem> items = new ArrayList<>();
        for (int i = 0; data != null && i + 6 <= data.length; i += 6 + (data[i + 5] & 0xff)) {
            String name = new String(data, i + 6, data[i + 5] & 0xff, StandardCharsets.UTF_8);
            items.add(new JL_FileInfoItem(readInt(data, i + 1), name, data[i] == 1));
        }
        return items;
    }

    private static void clusters(ByteArrayOutputStream frame, JL_DevicePath path) {
        for (JL_FileInfoItem item : path.items) {
            int cluster = item.getCusterIndex();
            frame.write(cluster >> 24);
            frame.write(cluster >> 16);
            frame.write(cluster >> 8);
            frame.write(cluster);
        }
    }

    @SuppressWarnings("deprecation")
    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private List<JL_BluetoothRcspCallback> callbacks() {
        return new ArrayList<>(callbacks);
    }

    private static int readInt(byte[] data, int at) {
        return (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8
                | data[at + 3] & 0xff;
    }

    private static String text(byte[] frame) {
        return new String(frame, 3, frame.length - 3, StandardCharsets.UTF_8);
    }

    private static String hex(byte[] data) {
        StringBuilder s = new StringBuilder();
        for (byte b : data) s.append(String.format("%02X", b & 0xff));
        return s.toString();
    }
}
