package com.jieli.bluetooth.rcsp;

import android.bluetooth.BluetoothDevice;
import android.util.SparseIntArray;

import com.jieli.bluetooth.JL_BluetoothCallback;

import java.util.List;

/**
 * Every hook here has an empty or false-returning default. Subclasses override only the device
 * events they care about, and any event left alone is ignored without error.
 */
public abstract class JL_BluetoothRcspCallback extends JL_BluetoothCallback {

    /**
     * getClass() is resolved at run time, so each instance's tag is the simple name of its
     * concrete subclass rather than of this class.
     */
    private final String TAG = this.getClass().getSimpleName();
/**' onConn BT response '*/
public void onConnection(BluetoothDevice device, int status) {

    }

    /**'
     * onDeviceDataWriteStatus BT response
     */
    public void onDeviceDataWriteStatus(BluetoothDevice device, byte[] data, int status) {

    }

    /**'
     * 'return true mean that has been processed, otherwise not'
     */
    public boolean onDeviceDataNotification(byte[] buf) {
        // Default reports the notification as not processed. An override that returns true claims
        // the buffer as handled, so return true only for data the override actually consumed.
        return false;
    }

    /**'
     * 'return true mean that has been processed, otherwise not
     */
    public boolean onDeviceCommand(byte[] data, byte[] buf) {
        // Same contract as onDeviceDataNotification: false means not processed. Override and
        // return true only for commands this subclass handles.
        return false;
    }

    /**'
     * 'iMax is the max of current audio'
     */
    public void onMaxVolumeCallback(int iMax) {
    }

    /**'
     * 'iCurrent is current audio'
     */
    public void onCurrentVolumeCallback(int iCurrent) {
    }

    /**'
     * 'isMute = true mean is mute'
     */
    public void onCurrentMuteCallback(boolean isMute) {
    }

    /**'
     * 'iCurrent is current EQ mode'
     */
    public void onCurrentEQCallback(int iCurrent) {
    }


    /**'
     * 'iEQSL is the current EQ setting'
     * eqValues is the list of EQ values
     */
    public void onEQSLCallback(int iEQSL, List<int[]> eqValues) {
    }

    /**'
     * 'iCurrent is current channel number'
     */
    public void onCurrentChannelCallback(int iCurrentChannel) {
    }

    /**'
     * 'iCurrentFreq is the current receive channel frequency'
     */
    public void onCurrentFreqCallback(int iCurrentFreq) {
    }

    /**'
     * channelList is all channel _List
     */
    public void onChannelListCallback(SparseIntArray channelList) {
    }

    /**'
     * iMode is curren light mode
     */
    public void onDeviceLightModeCallback(int iMode) {
    }

    /**'
     * iBright is current light bright
     */
    public void onDeviceLightModeBrightCallback(int iBright) {
    }

    /**'
     * iEffects is current light play 'effects'
     */
    public void onDeviceLightModeEffectsCallback(int iEffects) {
    }

    /**'
     * iRed is light red of color
     */
    public void onDeviceLightColorRedCallback(int iRed) {
    }

    /**'
     * iGreen is light green of color
     */
    public void onDeviceLightColorGreenCallback(int iGreen) {
    }

    /**'
     * iBlue is light blue of color
     */
    public void onDeviceLightColorBlueCallback(int iBlue) {
    }

    /**'
     * List item is file info of current play mode
     */
    public void onDeviceDirInfoCallback(List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> listFileInfo) {
    }

    /**'
     * iClusterNumber is the cluster number of the current file
     */
    public void onDeviceMusicCurrentFileClusterNumberCallback(int iClusterNumber) {
    }

    /**'
     * name is current file name in play
     */
    public void onDeviceMusicPlayFileNameCallback(String name) {
    }

    /**'
     * iDeviceIndex is the current play mode
     */
    public void onDeviceMusicDeviceIndexNumCallback(int iDeviceIndex) {
    }

    /**'
     * iFileIndex is the index in file list of current mode
     */
    public void onDeviceMusicPlayFileIndexNumCallback(int iFileIndex) {
    }

    /**'
     * iTotalFile is total file number
     */
    public void onDeviceMusicFileTotalNumCallback(int iTotalFile) {
    }

    /**'
     * iCurrentTime is current file play time
     */
    public void onDeviceMusicCurrentPlayTimeCallback(int iCurrentTime) {
    }

    /**'
     * iStartTime is current file start time
     */
    public void onDeviceMusicStartTimeCallback(int iStartTime) {
    }

    /**'
     * iTotalTime is current file total time
     */
    public void onDeviceMusicTotalTimeCallback(int iTotalTime) {
    }

    /**'
     * iPlayMode is current play mode
     */
    public void onDeviceMusicPlayModeCallback(int iPlayMode) {
    }

    /**' iCurrentPlayMode is current play status'
     */
    public void onDeviceMusicCurrentPlayModeCallback(int iCurrentPlayMode) {
    }

    /**' modeList is all mode list'
     */
    public void onDeviceModeListCallback(List<String> modeList) {
    }

}
