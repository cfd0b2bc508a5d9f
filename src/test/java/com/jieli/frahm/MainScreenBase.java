package com.jieli.frahm;

import com.jieli.frahm.framework.MyPopupWindow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import speaker.StandInSpeaker;

/** The host and the app's way in to the main screen, for the tests that start there. */
public abstract class MainScreenBase {
    @Rule
    public TemporaryFolder cards = new TemporaryFolder();
    protected StandInSpeaker speaker;
    protected ActivityController<BluetoothDeviceActivity> list;
    protected ActivityController<MainActivity> main;
    protected MainActivity a;

    @Before
    public void host() throws Exception {
        speaker = Rig.host(cards.getRoot())[0];
        MyPopupWindow.dismiss();
    }

    @After
    public void close() {
        // Pausing and destroying unregisters the screens' callbacks from the SDK's shared instance.
        if (main != null) main.pause().stop().destroy();
        if (list != null) list.pause().stop().destroy();
        MyPopupWindow.dismiss();
    }

    /** The app's way in: the device list, a tap on the first speaker, the main screen it opens. */
    protected void open() {
        list = Robolectric.buildActivity(BluetoothDeviceActivity.class).setup();
        main = Rig.mainScreen(list);
        a = main.get();
        Rig.run(1000);
    }
}
