/*
 * Stand-in for the Bluetooth speaker the app remotes: the device, not part of the app. It keeps
 * one speaker's state and answers the frames that the speaker SDK stand-in
 * (com.jieli.bluetooth.rcsp.JL_BluetoothRcsp) sends it, every answer computed from that state.
 * Its clock (play time, FM scan) runs on the Android main looper, so Robolectric's looper time
 * drives it.
 *
 * For whoever runs the app (the start program, the tests), on the main thread:
 *
 *   BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:01");
 *   Shadows.shadowOf(device).setName("Frahm One");        // names come from the radio
 *   StandInSpeaker one = new StandInSpeaker(device);
 *   one.insertCard(StandInSpeaker.SD, new File("cards/sd")); // that folder's tree is the card
 *   one.addStation(1017);                                  // 101.7 MHz can be received
 *   StandInSpeaker.putInRange(one);
 *
 * A card inserted before the app connects was in the speaker when it was switched on. Inserted
 * or removed while the app is connected, it is a card change: the speaker sends {0x93, storage},
 * then switches its music to the new card (or off the removed one). takeOutOfRange drops a
 * connected speaker's link; clearRange takes every speaker out of range (between tests).
 *
 * The speaker's state: power and light; the modes MODES (bt_case, music, radio, line-in) and the
 * current one; volume 0..MAX_VOLUME; six EQ presets (pop, rock, country, jazz, classic, normal,
 * one-hot masks 1..32) of ten gains -12..12 and the current preset; the SD card (storage 1) and
 * USB stick (storage 2), each a tree whose root is "ROOT" (cluster ROOT_CLUSTER), folders first,
 * then files, each sorted by name and numbered from 3 depth-first, a file lasting its size at
 * 128 kbit/s, with a JL_REC folder for recordings (added when the folder has none) and a 4-byte
 * identifier made from the folder's path; the playing file of each storage, its time, play state
 * and the play mode (1 and 2 all files, 4 one file, 8 random, 16 the file's folder); the FM
 * frequency in tenths of MHz (FREQ_MIN..FREQ_MAX), the receivable stations, the saved channels
 * (numbered from 1; the current channel is the one on the frequency), scanning and recording;
 * line-in playing. Entering music, it plays; entering line-in, it plays; leaving radio ends a
 * scan and saves a recording.
 *
 * Frames (the SDK builds them; byte 0 is the command). Every command gets a Reply; frames the
 * speaker sends go to the Link, only the 0x92 ones while the power is off.
 *   {0x92, 0 light | 1 power, 0 off | 1 on | 2 query}  reply data = state; sends {0x92, target, state}
 *   {0x80}  reply payload = the mode names, each as length and UTF-8 bytes
 *   {0x85}  reply payload = {MAX_VOLUME, volume, mode, preset mask, 6 x 10 gains}
 *   {0x83, volume}; {0x84, mode[, storage]} (1, 32 when that storage is missing; sends {0x84,
 *       mode} and the mode's attribute frames)
 *   {0x95, storage}  sends {0x95, storage, identifier(4)}, all 0 when the storage is missing
 *   {EQ, 0 select | 1 set gains | 2 reset | 3 next, mask[, 10 gains]}
 *   {QUERY, mode, attributes... (none = all)}  sends that mode's attribute frames if it is current
 *   {LIST, storage, start(2), count (0 = all), clusters(4 each) from the root}  reply payload =
 *       the folder, then up to count of its children from start (1 = first), each as
 *       {0 folder | 1 file, cluster(4), name length, UTF-8 name}
 *   {0x01, mode, attribute, value...}  a command to the current mode; once done, the speaker
 *       sends all of that mode's attribute frames {0x01, mode, attribute, value...}:
 *     music:   MUSIC_DEVICE storage, MUSIC_STATE 0 playing | 1 paused, MUSIC_PLAY_MODE, MUSIC_CLUSTER(4),
 *              MUSIC_NAME UTF-8, MUSIC_TIME(4) and MUSIC_TOTAL(4) in seconds; commands MUSIC_STATE,
 *              MUSIC_STEP 0 prev | 1 next, MUSIC_NEXT_DEVICE, MUSIC_NEXT_PLAY_MODE,
 *              MUSIC_PLAY_FILE storage, clusters(4 each) from the root
 *     radio:   RADIO_SCAN 0 | 3 scanning, RADIO_RECORD 0 recording | 1 stopped + storage,
 *              RADIO_FREQ(2), RADIO_CHANNELS count + freq(2) each, RADIO_CHANNEL (0 none); commands
 *              RADIO_SCAN 1 all | 0 stop, RADIO_STEP 1, 3 next | 2 prev, RADIO_RECORD 0 start | 1 stop
 *              (5 busy while scanning, 1 with 9 without storage), RADIO_SAVE freq(2),
 *              RADIO_SELECT and RADIO_REMOVE channel
 *     line-in: LINE_IN_STATE 0 playing | 1 paused, also its command
 * Numbers of 2 and 4 bytes are big-endian. A failed command is status 1.
 */
package speaker;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class StandInSpeaker {
    public static final int SD = 1;
    public static final int USB = 2;
    public static final String[] MODES = {"bt_case.app", "music.app", "radio.app", "linein.app"};
    public static final int MODE_BT = 0, MODE_MUSIC = 1, MODE_RADIO = 2, MODE_LINE_IN = 3;
    public static final int MAX_VOLUME = 16;
    public static final int FREQ_MIN = 875, FREQ_MAX = 1080;
    public static final int ROOT_CLUSTER = 2;

    public static final int ATTRIBUTE = 0x01, QUERY = 0x02, LIST = 0x03, INFO = 0x80, VOLUME = 0x83,
            MODE = 0x84, SYSTEM = 0x85, EQ = 0x86, SWITCH = 0x92, CARD = 0x93, IDENTIFY = 0x95;
    public static final int MUSIC_DEVICE = 1, MUSIC_STEP = 2, MUSIC_STATE = 3, MUSIC_PLAY_MODE = 4,
            MUSIC_CLUSTER = 5, MUSIC_NAME = 6, MUSIC_TIME = 7, MUSIC_TOTAL = 8, MUSIC_NEXT_DEVICE = 9,
            MUSIC_NEXT_PLAY_MODE = 10, MUSIC_PLAY_FILE = 11;
    public static final int RADIO_SCAN = 2, RADIO_STEP = 3, RADIO_RECORD = 4, RADIO_FREQ = 5,
            RADIO_CHANNELS = 6, RADIO_CHANNEL = 7, RADIO_SAVE = 8, RADIO_SELECT = 9, RADIO_REMOVE = 10;
    public static final int LINE_IN_STATE = 2;

    /** Where a connected speaker's own frames go. */
    public interface Link {
        void onFrame(byte[] frame);

        /** The speaker went out of range. */
        void onLost();
    }

    /** The answer to one command: status (0 ok), a value, and bytes for queries that return data. */
    public static final class Reply {
        public final int status;
        public final int data;
        public final byte[] payload;

        Reply(int status, int data, byte[] payload) {
            this.status = status;
            this.data = data;
            this.payload = payload;
        }
    }

    private static final Reply OK = new Reply(0, 0, null);
    private static final Reply FAILED = new Reply(1, 0, null);
    private static final int[][] EQ_PRESETS = {
            {-1, 2, 4, 5, 4, 1, -1, -2, -2, -1},
            {5, 4, 2, -1, -2, -1, 2, 4, 5, 5},
            {2, 3, 2, 0, -1, 0, 2, 3, 3, 2},
            {3, 2, 1, 2, -1, -1, 0, 1, 2, 3},
            {4, 3, 2, 1, -1, -1, 0, 2, 3, 4},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    private static final List<StandInSpeaker> IN_RANGE = new ArrayList<>();

    /** A file or folder of a storage's tree. */
    private static final class Node {
        final Node parent;
        final String name;
        final int cluster;
        final boolean folder;
        final int seconds;
        final List<Node> children = new ArrayList<>();

        Node(Node parent, String name, int cluster, boolean folder, int seconds) {
            this.parent = parent;
            this.name = name;
            this.cluster = cluster;
            this.folder = folder;
            this.seconds = seconds;
        }
    }

    /** An inserted SD card or USB stick. */
    private static final class Storage {
        final Node root = new Node(null, "ROOT", ROOT_CLUSTER, true, 0);
        final byte[] identifier;
        int nextCluster = ROOT_CLUSTER + 1;
        Node playing;

        Storage(File folder) {
            identifier = int4(folder.getAbsolutePath().hashCode() | 1);
            load(root, folder);
            if (recordings() == null) {
                int folders = 0;
                while (folders < root.children.size() && root.children.get(folders).folder) folders++;
                root.children.add(folders, new Node(root, "JL_REC", nextCluster++, true, 0));
            }
            List<Node> files = files(root, true);
            playing = files.isEmpty() ? null : files.get(0);
        }

        Node recordings() {
            for (Node n : root.children) {
                if (n.folder && n.name.equalsIgnoreCase("JL_REC")) return n;
            }
            return null;
        }

        private void load(Node dir, File folder) {
            File[] entries = folder.listFiles();
            if (entries == null) return;
            Arrays.sort(entries, (a, b) -> a.isDirectory() != b.isDirectory()
                    ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName()));
            for (File f : entries) {
                Node n = new Node(dir, f.getName(), nextCluster++, f.isDirectory(),
                        (int) Math.max(1, f.length() / 16000));
                dir.children.add(n);
                if (n.folder) load(n, f);
            }
        }
    }

    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random random = new Random(1);
    private Link link;

    private boolean power = true;
    private boolean light = true;
    private int mode = MODE_BT;
    private int volume = 10;
    private final int[][] eq = new int[6][];
    private int eqPreset = 5;
    private final Storage[] storages = new Storage[3];
    private int storage;
    private boolean playing;
    private int time;
    private int playMode = 1;
    private int freq = FREQ_MIN;
    private final List<Integer> stations = new ArrayList<>();
    private final List<Integer> channels = new ArrayList<>();
    private boolean scanning;
    private boolean recording;
    private int recordStorage;
    private long recordStart;
    private boolean lineInPlaying;
    private boolean clockPosted;
    private boolean scanPosted;

    public StandInSpeaker(BluetoothDevice device) {
        this.device = device;
        for (int i = 0; i < eq.length; i++) eq[i] = EQ_PRESETS[i].clone();
    }

    public static void putInRange(StandInSpeaker speaker) {
        if (!IN_RANGE.contains(speaker)) IN_RANGE.add(speaker);
    }

    public static void takeOutOfRange(StandInSpeaker speaker) {
        IN_RANGE.remove(speaker);
        Link lost = speaker.link;
        speaker.link = null;
        if (lost != null) lost.onLost();
    }

    public static void clearRange() {
        for (StandInSpeaker speaker : inRange()) takeOutOfRange(speaker);
    }

    public static List<StandInSpeaker> inRange() {
        return new ArrayList<>(IN_RANGE);
    }

    /** The speaker in range with this address, or null. */
    public static StandInSpeaker inRange(String address) {
        for (StandInSpeaker speaker : IN_RANGE) {
            if (speaker.device.getAddress().equals(address)) return speaker;
        }
        return null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** The card or stick in storage SD or USB now holds folder's tree. */
    public void insertCard(int storage, File folder) {
        storages[storage] = new Storage(folder);
        send(new byte[]{(byte) CARD, (byte) storage});
        if (link != null) setMode(MODE_MUSIC, storage);
    }

    public void removeCard(int storage) {
        storages[storage] = null;
        send(new byte[]{(byte) CARD, (byte) storage});
        if (recording && recordStorage == storage) {
            recording = false;
            if (mode == MODE_RADIO) report(MODE_RADIO, null);
        }
        if (mode == MODE_MUSIC && this.storage == storage) {
            int other = present(SD) ? SD : present(USB) ? USB : 0;
            setMode(other == 0 ? MODE_BT : MODE_MUSIC, other);
        }
    }

    /** A station the radio can receive, in tenths of MHz. */
    public void addStation(int freq) {
        stations.add(freq);
    }

    /** Called by the SDK stand-in: false when the speaker is out of range. */
    public boolean connect(Link link) {
        if (!IN_RANGE.contains(this)) return false;
        this.link = link;
        return true;
    }

    public void disconnect() {
        link = null;
    }

    /** Called by the SDK stand-in with each command frame. */
    public Reply handle(byte[] f) {
        switch (u(f, 0)) {
            case SWITCH:
                return onSwitch(u(f, 1), u(f, 2));
            case INFO:
                ByteArrayOutputStream names = new ByteArrayOutputStream();
                names.write(MODES.length);
                for (String name : MODES) text(names, name);
                return new Reply(0, 0, names.toByteArray());
            case SYSTEM:
                byte[] system = new byte[64];
                system[0] = MAX_VOLUME;
                system[1] = (byte) volume;
                system[2] = (byte) mode;
                system[3] = (byte) (1 << eqPreset);
                for (int i = 0; i < 60; i++) system[4 + i] = (byte) eq[i / 10][i % 10];
                return new Reply(0, 0, system);
            case VOLUME:
                volume = Math.min(u(f, 1), MAX_VOLUME);
                return OK;
            case MODE:
                return onMode(u(f, 1), u(f, 2));
            case IDENTIFY:
                int index = u(f, 1);
                byte[] id = present(index) ? storages[index].identifier : new byte[4];
                send(new byte[]{(byte) IDENTIFY, (byte) index, id[0], id[1], id[2], id[3]});
                return OK;
            case EQ:
                return onEq(f);
            case QUERY:
                if (u(f, 1) == mode) report(mode, Arrays.copyOfRange(f, 2, f.length));
                return OK;
            case LIST:
                return onList(f);
            case ATTRIBUTE:
                if (u(f, 1) != mode || f.length < 3) return FAILED;
                Reply reply = mode == MODE_MUSIC ? onMusic(f) : mode == MODE_RADIO ? onRadio(f)
                        : mode == MODE_LINE_IN && f[2] == LINE_IN_STATE ? onLineIn(u(f, 3)) : FAILED;
                if (reply.status == 0) report(mode, null);
                schedule();
                return reply;
            default:
                return FAILED;
        }
    }

    private Reply onSwitch(int target, int action) {
        if (action != 2) {
            if (target == 1) {
                power = action == 1;
                light = power;
                schedule();
            } else {
                light = action == 1;
            }
        }
        int state = (target == 1 ? power : light) ? 1 : 0;
        send(new byte[]{(byte) SWITCH, (byte) target, (byte) state});
        if (target == 1 && action != 2) send(new byte[]{(byte) SWITCH, 0, (byte) state}); // the light follows
        return new Reply(0, state, null);
    }

    private Reply onMode(int mode, int storage) {
        if (mode >= MODES.length) return FAILED;
        if (mode == MODE_MUSIC) {
            if (storage == 0) storage = present(this.storage) ? this.storage : present(SD) ? SD : USB;
            if (!present(storage)) return new Reply(1, 32, null);
        }
        setMode(mode, storage);
        return OK;
    }

    /** Switches mode (and the music storage), starts that mode's sound and reports it. */
    private void setMode(int mode, int storage) {
        if (this.mode == MODE_RADIO && mode != MODE_RADIO) {
            scanning = false;
            stopRecording();
        }
        this.mode = mode;
        lineInPlaying = mode == MODE_LINE_IN;
        playing = false;
        if (mode == MODE_MUSIC) {
            this.storage = storage;
            playing = playingFile() != null;
            time = 0;
        }
        send(new byte[]{(byte) MODE, (byte) mode});
        report(mode, null);
        schedule();
    }

    private Reply onEq(byte[] f) {
        int preset = Integer.numberOfTrailingZeros(u(f, 2));
        boolean valid = Integer.bitCount(u(f, 2)) == 1 && preset < eq.length;
        switch (u(f, 1)) {
            case 0:
                if (!valid) return FAILED;
                eqPreset = preset;
                return OK;
            case 1:
                if (!valid || f.length < 13) return FAILED;
                for (int i = 0; i < 10; i++) eq[preset][i] = Math.max(-12, Math.min(12, f[3 + i]));
                return OK;
            case 2:
                if (!valid) return FAILED;
                eq[preset] = EQ_PRESETS[preset].clone();
                return OK;
            case 3:
                eqPreset = (eqPreset + 1) % eq.length;
                return OK;
            default:
                return FAILED;
        }
    }

    private Reply onList(byte[] f) {
        Node dir = resolve(u(f, 1), f, 5);
        if (dir == null || !dir.folder) return new Reply(1, present(u(f, 1)) ? 0 : 9, null);
        int start = Math.max(1, u(f, 2) << 8 | u(f, 3)) - 1;
        int end = u(f, 4) == 0 ? dir.children.size() : Math.min(dir.children.size(), start + u(f, 4));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entry(out, dir);
        for (int i = start; i < end; i++) entry(out, dir.children.get(i));
        return new Reply(0, 0, out.toByteArray());
    }

    private Reply onMusic(byte[] f) {
        switch (f[2]) {
            case MUSIC_STATE:
                if (playingFile() == null) return FAILED;
                playing = u(f, 3) == 0;
                return OK;
            case MUSIC_STEP:
                if (playingFile() == null) return FAILED;
                step(u(f, 3) == 1 ? 1 : -1);
                playing = true;
                return OK;
            case MUSIC_NEXT_DEVICE:
                int other = storage == SD ? USB : SD;
                if (!present(other)) return new Reply(1, 32, null);
                setMode(MODE_MUSIC, other);
                return OK;
            case MUSIC_NEXT_PLAY_MODE:
                playMode = playMode == 16 ? 1 : playMode << 1;
                return OK;
            case MUSIC_PLAY_FILE:
                Node file = resolve(u(f, 3), f, 4);
                if (file == null || file.folder) return FAILED;
                storage = u(f, 3);
                storages[storage].playing = file;
                time = 0;
                playing = true;
                return OK;
            default:
                return FAILED;
        }
    }

    private Reply onRadio(byte[] f) {
        int value = u(f, 3);
        switch (f[2]) {
            case RADIO_SCAN:
                if (value == 1 && recording) return new Reply(5, 0, null);
                scanning = value == 1;
                if (scanning) {
                    channels.clear();
                    tune(FREQ_MIN);
                }
                return OK;
            case RADIO_STEP:
                if (scanning) return new Reply(5, 0, null);
                int dir = value == 2 ? -1 : 1;
                if (!channels.isEmpty()) {
                    int n = channels.size();
                    int at = channels.indexOf(freq);
                    freq = channels.get(at < 0 ? (dir > 0 ? 0 : n - 1) : (at + dir + n) % n);
                    return OK;
                }
                for (int i = 1; i <= FREQ_MAX - FREQ_MIN; i++) {
                    int next = FREQ_MIN + Math.floorMod(freq - FREQ_MIN + dir * i, FREQ_MAX - FREQ_MIN + 1);
                    if (stations.contains(next)) {
                        freq = next;
                        return OK;
                    }
                }
                return FAILED;
            case RADIO_RECORD:
                if (value == 1) {
                    if (!recording) return FAILED;
                    stopRecording();
                    return OK;
                }
                if (scanning) return new Reply(5, 0, null);
                int to = present(storage) ? storage : present(SD) ? SD : present(USB) ? USB : 0;
                if (to == 0) return new Reply(1, 9, null);
                if (!recording) {
                    recording = true;
                    recordStorage = to;
                    recordStart = SystemClock.uptimeMillis();
                }
                return OK;
            case RADIO_SAVE:
                int save = value << 8 | u(f, 4);
                if (save < FREQ_MIN || save > FREQ_MAX) return FAILED;
                if (!channels.contains(save)) channels.add(save);
                return OK;
            case RADIO_SELECT:
            case RADIO_REMOVE:
                if (value < 1 || value > channels.size()) return FAILED;
                if (f[2] == RADIO_SELECT) freq = channels.get(value - 1);
                else channels.remove(value - 1);
                return OK;
            default:
                return FAILED;
        }
    }

    private Reply onLineIn(int value) {
        lineInPlaying = value == 0;
        return OK;
    }

    /** Ends a recording: the file goes into the storage's JL_REC folder. */
    private void stopRecording() {
        if (!recording) return;
        recording = false;
        if (!present(recordStorage)) return;
        Storage s = storages[recordStorage];
        Node rec = s.recordings();
        int seconds = (int) Math.max(1, (SystemClock.uptimeMillis() - recordStart) / 1000);
        rec.children.add(new Node(rec, String.format("FM%04d.MP3", rec.children.size() + 1),
                s.nextCluster++, false, seconds));
    }

    private void tune(int to) {
        freq = to;
        if (stations.contains(freq) && !channels.contains(freq)) channels.add(freq);
    }

    /** To the next (1) or previous (-1) file, as the play mode orders them. */
    private void step(int dir) {
        Storage s = storages[storage];
        List<Node> list = playMode == 16 ? files(s.playing.parent, false) : files(s.root, true);
        int at = list.indexOf(s.playing);
        if (playMode == 8 && list.size() > 1) {
            int next = random.nextInt(list.size() - 1);
            at = next >= at ? next + 1 : next;
        } else {
            at = (at + dir + list.size()) % list.size();
        }
        s.playing = list.get(at);
        time = 0;
    }

    private final Runnable clock = new Runnable() {
        @Override
        public void run() {
            clockPosted = false;
            Node file = playingFile();
            if (power && mode == MODE_MUSIC && playing && file != null && ++time >= file.seconds) {
                if (playMode == 4) time = 0;
                else step(1);
                report(MODE_MUSIC, null);
            }
            schedule();
        }
    };

    private final Runnable scanStep = new Runnable() {
        @Override
        public void run() {
            scanPosted = false;
            if (power && mode == MODE_RADIO && scanning) {
                if (freq < FREQ_MAX) {
                    tune(freq + 1);
                } else {
                    scanning = false;
                    if (!channels.isEmpty()) freq = channels.get(0);
                    report(MODE_RADIO, null);
                }
            }
            schedule();
        }
    };

    /** Keeps the music clock (1 s) and the FM scan (0.1 MHz per 50 ms) running while needed. */
    private void schedule() {
        if (!clockPosted && power && mode == MODE_MUSIC && playing) {
            clockPosted = true;
            handler.postDelayed(clock, 1000);
        }
        if (!scanPosted && power && mode == MODE_RADIO && scanning) {
            scanPosted = true;
            handler.postDelayed(scanStep, 50);
        }
    }

    /** Sends mode's attribute frames, only those listed in attributes unless it is null or empty. */
    private void report(int mode, byte[] attributes) {
        List<byte[]> frames = new ArrayList<>();
        if (mode == MODE_MUSIC) {
            Node file = playingFile();
            frames.add(attribute(mode, MUSIC_DEVICE, new byte[]{(byte) storage}));
            frames.add(attribute(mode, MUSIC_STATE, new byte[]{(byte) (playing ? 0 : 1)}));
            frames.add(attribute(mode, MUSIC_PLAY_MODE, new byte[]{(byte) playMode}));
            frames.add(attribute(mode, MUSIC_CLUSTER, int4(file == null ? 0 : file.cluster)));
            String name = file == null ? "" : file.name;
            frames.add(attribute(mode, MUSIC_NAME, name.getBytes(StandardCharsets.UTF_8)));
            frames.add(attribute(mode, MUSIC_TIME, int4(time)));
            frames.add(attribute(mode, MUSIC_TOTAL, int4(file == null ? 0 : file.seconds)));
        } else if (mode == MODE_RADIO) {
            int channel = channels.indexOf(freq) + 1;
            byte[] list = new byte[1 + 2 * channels.size()];
            list[0] = (byte) channels.size();
            for (int i = 0; i < channels.size(); i++) {
                list[1 + 2 * i] = (byte) (channels.get(i) >> 8);
                list[2 + 2 * i] = (byte) (int) channels.get(i);
            }
            frames.add(attribute(mode, RADIO_SCAN, new byte[]{(byte) (scanning ? 3 : 0)}));
            byte[] record = recording ? new byte[]{0} : new byte[]{1, (byte) recordStorage};
            frames.add(attribute(mode, RADIO_RECORD, record));
            frames.add(attribute(mode, RADIO_FREQ, new byte[]{(byte) (freq >> 8), (byte) freq}));
            frames.add(attribute(mode, RADIO_CHANNELS, list));
            frames.add(attribute(mode, RADIO_CHANNEL, new byte[]{(byte) channel}));
        } else if (mode == MODE_LINE_IN) {
            frames.add(attribute(mode, LINE_IN_STATE, new byte[]{(byte) (lineInPlaying ? 0 : 1)}));
        }
        for (byte[] frame : frames) {
            boolean asked = attributes == null || attributes.length == 0;
            for (int i = 0; !asked && i < attributes.length; i++) asked = attributes[i] == frame[2];
            if (asked) send(frame);
        }
    }

    private void send(byte[] frame) {
        if (link != null && (power || u(frame, 0) == SWITCH)) link.onFrame(frame);
    }

    private boolean present(int storage) {
        return (storage == SD || storage == USB) && storages[storage] != null;
    }

    private Node playingFile() {
        return mode == MODE_MUSIC && present(storage) ? storages[storage].playing : null;
    }

    /** The node that clusters, 4 bytes each from f[at] on and starting at the root, lead to. */
    private Node resolve(int storage, byte[] f, int at) {
        if (!present(storage) || f.length < at + 4 || readInt(f, at) != ROOT_CLUSTER) return null;
        Node node = storages[storage].root;
        for (int i = at + 4; node != null && i + 4 <= f.length; i += 4) {
            Node child = null;
            for (Node n : node.children) {
                if (n.cluster == readInt(f, i)) child = n;
            }
            node = child;
        }
        return node;
    }

    /** The files under dir in play order, with those of its subfolders when deep. */
    private static List<Node> files(Node dir, boolean deep) {
        List<Node> files = new ArrayList<>();
        for (Node n : dir.children) {
            if (!n.folder) files.add(n);
            else if (deep) files.addAll(files(n, true));
        }
        return files;
    }

    private static byte[] attribute(int mode, int attribute, byte[] value) {
        byte[] frame = new byte[3 + value.length];
        frame[0] = ATTRIBUTE;
        frame[1] = (byte) mode;
        frame[2] = (byte) attribute;
        System.arraycopy(value, 0, frame, 3, value.length);
        return frame;
    }

    private static void entry(ByteArrayOutputStream out, Node n) {
        out.write(n.folder ? 0 : 1);
        out.write(int4(n.cluster), 0, 4);
        text(out, n.name);
    }

    private static void text(ByteArrayOutputStream out, String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int length = Math.min(bytes.length, 255);
        out.write(length);
        out.write(bytes, 0, length);
    }

    private static byte[] int4(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static int readInt(byte[] f, int at) {
        return u(f, at) << 24 | u(f, at + 1) << 16 | u(f, at + 2) << 8 | u(f, at + 3);
    }

    private static int u(byte[] f, int i) {
        return f != null && i < f.length ? f[i] & 0xff : 0;
    }
}
