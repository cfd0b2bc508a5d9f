/*
 * Stand-in replacement for the speaker maker's Bluetooth SDK, written from the app's calls only:
 * the answer to one command sent to the speaker, called later on the main thread.
 */
package com.jieli.bluetooth.rcsp;

public abstract class JL_BluetoothRcspRespond {

    /**
     * The speaker's status (0 ok, 1 failed with data telling why: 32 source missing, 9 no
     * storage; 5 busy) and one value of the answer, such as a switch state.
     */
    public void onRespond(int status, int data) {
    }

    /** The answer's bytes, for the system query 0x85 and directory pages (status 0 only). */
    public void onRespond(byte[] data) {
    }
}
