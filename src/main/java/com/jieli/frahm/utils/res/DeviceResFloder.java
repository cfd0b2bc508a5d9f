/*
 * A folder node that keeps its children in two lists, files and subfolders, and tracks whether its
 * own listing has loaded. Load state is judged over the whole subfolder tree, and
 * getUnLoadComplete walks it depth-first to find the next pending folder. Flattening places
 * subfolder content before the folder's own files.
 */
package com.jieli.frahm.utils.res;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;

import java.util.ArrayList;
import java.util.List;

public class DeviceResFloder extends DeviceRes {
    private List<DeviceRes> deviceResList;
    private List<DeviceRes> deviceFloderResList;

    public DeviceResFloder(JL_DevicePath jl_devicePath) {
        super(jl_devicePath);
        // Folders whose names start with a dot begin as loaded, so they are never reported as
        // pending.
        if (jl_devicePath.getFileNameString().startsWith(".")) {
            loadComplete = true;
        }
        deviceResList = new ArrayList<>();
        deviceFloderResList = new ArrayList<>();
    }

    /**
     * Resets the path's start index to 1 and clears each child before dropping it, so the whole
     * subtree is emptied.
     */
    @Override
    public void clear() {
        loadComplete = false;
        getJl_devicePath().setStartIndex(1);
        for (DeviceRes deviceRes : deviceResList) {
            deviceRes.clear();
        }
        for (DeviceRes deviceRes : deviceFloderResList) {
            deviceRes.clear();
        }
        deviceResList.clear();
        deviceFloderResList.clear();
    }

    /**
     * True only when this folder and every subfolder below it, recursively, have loaded; a loaded
     * folder with one pending subfolder returns false.
     */
    @Override
    public boolean isLoadComplete() {
        if (loadComplete) {
            for (DeviceRes deviceRes : deviceFloderResList) {
                if (!deviceRes.isLoadComplete()) return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isLoadComplete(boolean readChildFloder) {
        if (!readChildFloder) return super.isLoadComplete(readChildFloder);

        return isLoadComplete();
    }

    /**
     * Returns the child count after insertion; a folder holding two files and one subfolder
     * returns 4 after a new file is added.
     */
    @Override
    public int add(DeviceRes deviceRes) {
        if (deviceRes instanceof DeviceResFloder) {
            deviceFloderResList.add(deviceRes);
        } else {
            deviceResList.add(deviceRes);
        }
        return (deviceResList.size() + deviceFloderResList.size());
    }


    @Override
    public boolean remove(DeviceRes deviceRes) {
        if (deviceRes instanceof DeviceResFloder) {
            return deviceFloderResList.remove(deviceRes);
        } else {
            return deviceResList.remove(deviceRes);
        }
    }

    /**
     * Returns this folder if its own listing is pending. Otherwise it returns the first pending
     * folder among the subfolders in insertion order, or null when the whole subtree has loaded.
     */
    @Override
    public DeviceRes getUnLoadComplete() {
        if (loadComplete) {
            for (DeviceRes deviceRes : deviceFloderResList) {
                DeviceRes result = deviceRes.getUnLoadComplete();
                if (result != null) {
                    return result;
                }
            }
        } else {
            return this;
        }
        return null;
    }

    @Override
    public void print() {
        for (DeviceRes deviceRes : deviceFloderResList) {
            deviceRes.print();
        }
        for (DeviceRes deviceRes : deviceResList) {
            deviceRes.print();
        }
    }

    /**
     * Subfolders contribute their flattened contents, not their own entries, and come before this
     * folder's files; no filtering is applied here.
     */
    @Override
    public List<JL_FileInfoItem> toItemList() {
        List<JL_FileInfoItem> fileInfoItems = new ArrayList<>();
        for (DeviceRes deviceRes : deviceFloderResList) {
            fileInfoItems.addAll(deviceRes.toItemList());
        }
        for (DeviceRes deviceRes : deviceResList) {
            fileInfoItems.add(deviceRes.getJl_devicePath().getFileItem());
        }
        return fileInfoItems;
    }

    /**
     * A filtered subfolder is skipped along with everything under it. readFloder adds each kept
     * subfolder's own path, and recursion adds its contents; files are always listed, after
     * subfolders.
     */
    @Override
    public List<JL_DevicePath> toDeviceFilePathList(boolean readFloder,boolean recursion) {
        List<JL_DevicePath> fileInfoItems = new ArrayList<>();
        for (DeviceRes deviceRes : deviceFloderResList) {
            if (!DeviceRes.isFilter(deviceRes.getJl_devicePath())) {
                if (readFloder) fileInfoItems.add(deviceRes.getJl_devicePath());
                if (recursion) {
                    fileInfoItems.addAll(deviceRes.toDeviceFilePathList(readFloder,recursion));
                }
            }
        }
        for (DeviceRes deviceRes : deviceResList) {
            fileInfoItems.add(deviceRes.getJl_devicePath());
        }
        return fileInfoItems;
    }

    /**
     * Matches on both directory index and path string, then searches subfolders depth-first; file
     * children are never searched.
     */
    @Override
    public DeviceRes getDeviceRes(JL_DevicePath jl_devicePath) {
        if (getJl_devicePath().getCurrentDirIndex() == jl_devicePath.getCurrentDirIndex()
                && getJl_devicePath().getPathString().equals(jl_devicePath.getPathString()))
            return this;
        DeviceRes result = null;
        for (DeviceRes deviceRes : deviceFloderResList) {
            result = deviceRes.getDeviceRes(jl_devicePath);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    /**
     * One past the number of children held, so three files and two subfolders give 6.
     */
    @Override
    public int getStartIndex() {
        return deviceResList.size()+deviceFloderResList.size()+1;
    }


}
