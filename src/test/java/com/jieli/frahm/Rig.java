/*
 * Builds a Robolectric host for the app's tests, then drives its screens. host turns on the shadow
 * Bluetooth adapter and the BLE feature, and registers Songs, an in-memory SQLite table, under
 * MediaStore's authority. It fills that table with SONGS and gives ShadowMediaPlayer the same
 * paths and lengths. It then puts two StandInSpeaker objects in range and gives cards and stations
 * to the first. The other helpers grant the requested permissions, advance the main looper, open
 * the next started activity and save the window as a PNG.
 */
package com.jieli.frahm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.Duration;

import speaker.StandInSpeaker;

/** The host's part: Bluetooth on, stand-in speakers in range, songs in the phone's library. */
public final class Rig {
    /**
     * Row i gets album "Album i", duration 180000 + i * 1000 ms and path song i; for example
     * "Night Drive" is i = 2, so it lasts 182000 ms at /sdcard/Music/song2.mp3.
     */
    public static final String[] SONGS = {"Blue Night", "Morning Rain", "Night Drive"};

    private Rig() {
    }

    /** The phone's music library, the host's MediaStore provider. */
    public static class Songs extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // With a null path the database lives only in memory, so each onCreate starts with an
            // empty table.
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, album TEXT,"
                    + " duration INTEGER, _data TEXT, is_music INTEGER)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The uri is ignored and every query reads the one audio table. Its column names match
            // MediaStore's Audio.Media constants, so selections and sort orders written against
            // MediaStore work unchanged.
            return db.query("audio", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // db.insert returns the new row id, or -1 when the row cannot be added; that id is
            // appended to the given uri.
            return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Delete and update change nothing and report zero rows.
         */
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Bluetooth on, the songs in the library, and two speakers in range; returns them. */
    public static StandInSpeaker[] host(File cards) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Registering under MediaStore.AUTHORITY routes the content resolver's
        // EXTERNAL_CONTENT_URI inserts and queries to Songs.
        Robolectric.setupContentProvider(Songs.class, MediaStore.AUTHORITY);
        for (int i = 0; i < SONGS.length; i++) {
            String path = "/sdcard/Music/song" + i + ".mp3";
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.TITLE, SONGS[i]);
            v.put(MediaStore.Audio.Media.ALBUM, "Album " + i);
            v.put(MediaStore.Audio.Media.DURATION, 180000 + i * 1000);
            v.put(MediaStore.Audio.Media.DATA, path);
            v.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            RuntimeEnvironment.getApplication().getContentResolver()
                    .insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            // ShadowMediaPlayer gets the same path and duration as the library row, so a
            // MediaPlayer set to that path reports the song's length.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                    new ShadowMediaPlayer.MediaInfo(180000 + i * 1000, 0));
        }
        StandInSpeaker.clearRange();
        StandInSpeaker one = speaker(adapter, "00:11:22:33:44:01", "Frahm Living Room");
        StandInSpeaker two = speaker(adapter, "00:11:22:33:44:02", "Frahm Kitchen");
        // Only the first speaker gets cards and stations: an SD tree with 25 tracks and a USB tree
        // with 3.
        one.insertCard(StandInSpeaker.SD, card(new File(cards, "sd"), 25));
        one.insertCard(StandInSpeaker.USB, card(new File(cards, "usb"), 3));
        one.addStation(915);
        one.addStation(1017);
        return new StandInSpeaker[]{one, two};
    }

    /**
     * The device comes from the adapter for this address; its shadow sets the name the app shows.
     */
    private static StandInSpeaker speaker(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        StandInSpeaker speaker = new StandInSpeaker(device);
        StandInSpeaker.putInRange(speaker);
        return speaker;
    }

    /** A card's tree: a folder "Albums" and the given number of songs of about 30 s each. */
    public static File card(File root, int songs) throws IOException {
        // mkdirs also creates root. For songs = 3 the card holds Albums/Live/encore.mp3 plus
        // track01.mp3 to track03.mp3, four files in all.
        new File(root, "Albums/Live").mkdirs();
        song(new File(root, "Albums/Live/encore.mp3"));
        for (int i = 1; i <= songs; i++) {
            song(new File(root, String.format("track%02d.mp3", i)));
        }
        return root;
    }

    private static void song(File f) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(f, "rw")) {
            // setLength cuts or grows the file to exactly 480000 bytes.
            file.setLength(480000);
        }
    }

    /** Answers the permission prompt as a user would: yes to all. */
    public static void grantPermissions(Activity activity) {
        // This expects the activity to have requested permissions already.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // The new array holds only zeros, and PackageManager.PERMISSION_GRANTED is 0, so every
        // permission is reported as granted.
        int[] results = new int[asked.length];
        activity.onRequestPermissionsResult(
                shadowOf(activity).getLastRequestedPermission().requestCode, asked, results);
    }

    /** Lets the main looper's time run. */
    public static void run(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The activity that activity started last, created and resumed. */
    public static <T extends Activity> T next(Activity activity, Class<T> type) {
        // getNextStartedActivity takes the intent out of the shadow's queue, so a second call
        // returns a later start, not this one.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app's way in: a tap on the device list's first speaker, then the main screen it starts. */
    public static ActivityController<MainActivity> mainScreen(ActivityController<BluetoothDeviceActivity> list) {
        // The 500 ms let the device list fill before row 0 is tapped. The 2000 ms after the tap
        // let the main screen's start intent be sent.
        run(500);
        ListView rows = list.get().findViewById(R.id.device_list);
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        run(2000);
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        // The controller is returned instead of the activity, so the caller can move MainActivity
        // through later lifecycle steps.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Draws the activity's window into a PNG file. */
    public static File screenshot(Activity activity, File file) throws IOException {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a window not yet laid out has width 0,
        // and createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value does not affect PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
