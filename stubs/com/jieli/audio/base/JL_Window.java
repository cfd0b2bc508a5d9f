/*
 * Stand-in for the speaker maker's audio SDK's JL_Window, written from the app's calls: lets an activity's
 * window fill the screen, drawing under the status bar.
 */
package com.jieli.audio.base;

import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

public final class JL_Window {

    private JL_Window() {
    }

    /**
     * From Android 4.4 the status bar turns translucent and the content lays out under it; on
     * older systems the window is left as it is.
     */
    public static void setWindowBackgroundFull(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }
}
