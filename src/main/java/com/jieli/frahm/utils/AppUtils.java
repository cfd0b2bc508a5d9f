/*
 * Small static helpers that convert dp to pixels, format a millisecond duration as a clock string
 * and resolve the classic Bluetooth address of a device.
 */
package com.jieli.frahm.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.TypedValue;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;

public class AppUtils {


    /**
     * Returns 0 when context is null; otherwise the display density scales dpValue and the cast
     * truncates, so 10 dp at density 1.5 gives 15.
     */
    public static int dp2px(Context context,int dpValue) {
        if(context==null)return 0;
        return   (int)  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,dpValue,context.getResources().getDisplayMetrics());
    }

    /**
     * Milliseconds are cut to whole seconds and hours appear only when nonzero, so 3725000 gives
     * 01:02:05 and 59000 gives 00:59; anything under 1000 or not positive gives 00:00.
     */
    public static String formatTime(int duration) {
        String time;
        if (duration <= 0) {
            time = "00:00";
        } else {
            StringBuffer sb = new StringBuffer();
            int sdur = duration / 1000;
            if (sdur / (60 * 60) > 0) {
                sb.append(String.format("%02d", sdur / (60 * 60)));
                sb.append(":");
            }
            if (sdur / 60 > 0) {
                sb.append(String.format("%02d", (sdur % (60 * 60)) / (60)));
                sb.append(":");
            } else {
                sb.append("00:");
            }
            sb.append(String.format("%02d", sdur % 60));
            time = sb.toString();
        }
        return time;
    }

    /**
     * The classic (BR/EDR) address behind device: a BLE device's address is exchanged for it,
     * any other device's own address is it.
     */
    public static String getBreAddress(JL_BluetoothRcsp bluetoothRcsp, BluetoothDevice device) {
        if (JL_BluetoothRcsp.isBleDevice(device)) {
            return bluetoothRcsp.exchangeBluetoothAddress(device.getAddress());
        }
        return device.getAddress();
    }



}
