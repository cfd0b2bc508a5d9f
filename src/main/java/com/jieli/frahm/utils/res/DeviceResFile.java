/*
 * A file leaf in the device tree: it always reports itself loaded, keeps no children and flattens
 * to just its own item or path.
 */
package com.jieli.frahm.utils.res;

import android.util.Log;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceResFile extends DeviceRes {
    public DeviceResFile(JL_DevicePath jl_devicePath) {
        super(jl_devicePath);
    }

    @Override
    public boolean isLoadComplete() {
        return true;
    }

    @Override
    public boolean isLoadComplete(boolean readChildFloder) {
        return true;
    }

    @Override
    public void clear() {

    }

    /**
     * Children are not stored, and 1 is returned whatever the argument.
     */
    @Override
    public int add(DeviceRes deviceRes) {
        return 1;
    }

    @Override
    public boolean remove(DeviceRes deviceRes) {
        return false;
    }

    /**
     * Returning null means lookups by path only ever find folders, never files.
     */
    @Override
    public DeviceRes getDeviceRes(JL_DevicePath jl_devicePath) {
        return null;
    }

    @Override
    public void print() {
        Log.e("path:"+tag,""+getJl_devicePath().getPathString()+"--isLoadComplete:"+isLoadComplete());
    }

    @Override
    public List<JL_FileInfoItem> toItemList() {
        List<JL_FileInfoItem> list = new ArrayList<>();
        list.add(getJl_devicePath().getFileItem());
        return list;
    }

    @Override
    public List<JL_DevicePath> toDeviceFilePathList(boolean readFloder,boolean recursion) {
        List<JL_DevicePath> list = new ArrayList<>();
        list.add(getJl_devicePath());
        return list;
    }

    /**
     * A file holds no children, so its start index is one past zero entries, the same way a folder
     * computes it.
     */
    @Override
    public int getStartIndex() {
        return 1;
    }
}
