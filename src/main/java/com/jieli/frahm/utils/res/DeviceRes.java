/*
 * Base of a tree that mirrors a device's file system, in which each node holds its device path and
 * a load flag. Files are leaves and folders are inner nodes. Subclasses supply counting, child
 * management, lookup and flattening into item or path lists.
 */
package com.jieli.frahm.utils.res;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;

import java.util.List;

public abstract class DeviceRes {
    public DeviceRes(JL_DevicePath jl_devicePath) {
        mJl_devicePath = jl_devicePath.copy();
    }

    protected String tag = getClass().getSimpleName();
    private JL_DevicePath mJl_devicePath;
    protected boolean loadComplete;

    public JL_DevicePath getJl_devicePath() {
        return mJl_devicePath;
    }

    public boolean isRegFile() {
        return mJl_devicePath.isRegFile();
    }

    public abstract int getStartIndex();

    public abstract void clear();

    public boolean isLoadComplete() {
        return loadComplete;
    }

    /**
     * The flag is ignored here; only folders use it to take subfolders into account.
     */
    public boolean isLoadComplete(boolean readChildFloder) {
        return loadComplete;
    }

    public abstract int add(DeviceRes deviceRes);

    public abstract boolean remove(DeviceRes deviceRes);

    public abstract DeviceRes getDeviceRes(JL_DevicePath jl_devicePath);

    public abstract void print();

    public void setLoadComplete(boolean loadComplete) {
        this.loadComplete = loadComplete;
    }

    public abstract List<JL_FileInfoItem> toItemList();

    /**
     * Null by default, meaning nothing beneath this node is still waiting to load.
     */
    public DeviceRes getUnLoadComplete() {
        return null;
    }

    /**
     * A name equal to jl_dev in any letter case, or one starting with a dot, is filtered; for
     * example ".cache" and "JL_DEV" are both filtered.
     */
    public static boolean isFilter(JL_DevicePath jl_devicePath) {
        return jl_devicePath.getFileNameString().equalsIgnoreCase("jl_dev") || jl_devicePath.getFileNameString().startsWith(".");
    }

    public abstract List<JL_DevicePath> toDeviceFilePathList(boolean readFloder,boolean recursion);
}
