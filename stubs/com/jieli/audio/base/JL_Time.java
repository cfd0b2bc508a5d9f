/*
 * Stand-in for the speaker maker's audio SDK's JL_Time, written from the app's calls: seconds as mm:ss.
 */
package com.jieli.audio.base;

import java.util.Locale;

public final class JL_Time {

    private JL_Time() {
    }

    /**
     * For example 75 gives "01:15" and 3600 gives "60:00". Negative values give "00:00".
     */
    public static String secToTimeString(int seconds) {
        int sec = Math.max(seconds, 0);
        return String.format(Locale.US, "%02d:%02d", sec / 60, sec % 60);
    }
}
