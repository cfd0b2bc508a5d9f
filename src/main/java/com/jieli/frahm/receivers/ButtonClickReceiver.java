/*
 * Receives a broadcast carrying a media key event, stops it from travelling further and logs its
 * action and key event.
 */
package com.jieli.frahm.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

public class ButtonClickReceiver extends BroadcastReceiver {

    private static String TAG = "MediaButtonReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Aborting only takes effect for ordered broadcasts, where it stops delivery to
        // lower-priority receivers.
        abortBroadcast();
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        Log.i(TAG, "Action ---->" + action + "  KeyEvent----->" + keyEvent.toString());
        if(keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

        }
    }
}
