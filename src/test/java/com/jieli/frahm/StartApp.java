/*
 * A Robolectric test that prepares the host, opens WelcomeActivity, grants its permissions and
 * saves a screenshot. It then opens the activity that welcome started next, lets 3 seconds run and
 * saves the device list. NATIVE graphics mode makes the saved PNGs hold real drawn pixels.
 */
package com.jieli.frahm;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/** The README's start: launches the app from its launcher activity and saves each screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Relative paths resolve against the test's working directory.
        File out = new File("target/screens");
        Rig.host(new File("target/cards"));
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Rig.grantPermissions(welcome);
        Rig.run(500);
        System.out.println("screen: " + Rig.screenshot(welcome, new File(out, "welcome.png")).getAbsolutePath());
        Rig.run(1000);
        Activity devices = Rig.next(welcome, BluetoothDeviceActivity.class);
        Rig.run(3000);
        System.out.println("screen: " + Rig.screenshot(devices, new File(out, "device_list.png")).getAbsolutePath());
    }
}
