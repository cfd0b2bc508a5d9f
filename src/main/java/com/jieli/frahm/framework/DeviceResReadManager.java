/*
 * Browses a device's folder tree over the Bluetooth RCSP link and caches every listed entry in a
 * DeviceRes tree rooted at the given path, reading folders one page of 20 at a time. readAppend
 * and readBack move the current folder and serve cached entries first. loadMore, loadAll and
 * loadRecFile queue folder paths and start a read. handleDataReceive files each returned page into
 * the tree, reports it to the OnLoadStateListener and may chain the next read. isLoading keeps one
 * request in flight, and isLoadAll keeps the chain going until the whole tree is loaded.
 */
package com.jieli.frahm.framework;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.frahm.utils.Dbug;
import com.jieli.frahm.utils.res.DeviceRes;
import com.jieli.frahm.utils.res.DeviceResFile;
import com.jieli.frahm.utils.res.DeviceResFloder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class DeviceResReadManager {
    private final static int PAGE_SIZE = 20;//分页加载大小
    private DeviceRes root;//根目录
    private DeviceRes current;//当前所在路径
    private OnLoadStateListener mOnLoadStateListener;//状态监听器
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Each entry is a folder path with its start index set from that folder's node. The head is
     * the folder being read, and it leaves the queue only when its page arrives or its read fails.
     */
    private Queue<JL_DevicePath> cacheLoadQueue = new LinkedBlockingQueue<>();//缓存读取队列
    private boolean isLoadAll;//当前是否是全部读取
    private String tag = getClass().getSimpleName();

    public DeviceResReadManager(JL_DevicePath devicePath) {
        root = new DeviceResFloder(devicePath);

        mJl_bluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        current = root;
    }

    /**
     * Set when a request goes out and cleared when its page is filed or the read fails. While it
     * is set, loadMore does nothing and loadRecFile refuses.
     */
    private boolean isLoading = false;//正在加载标志

    /**
     * Throws away the cache and starts again from a new root node on the same device path. It then
     * reports the path change and pushes the new root's listing with isComplete false.
     */
    public void clean() {
        if (root != null) {
            root.clear();
        }
        root = new DeviceResFloder(root.getJl_devicePath());
        current = root;
        notifyCurrentPathChange();
        notifyPathDataRevice(current.toDeviceFilePathList(false, false), false);
    }

    public void loadMore() {
        if (!isLoading) {

            boolean isComplete;
            if (isLoadAll) {
                isComplete = root.isLoadComplete(true);
            } else {
                isComplete = current.isLoadComplete(false);
            }
            if (!isComplete) {
                // In load-all mode the next folder comes from root.getUnLoadComplete(). Otherwise
                // the current folder gets its next page.
                addCache(isLoadAll ? root.getUnLoadComplete() : current);
                readResByParentPath();
            } else {
                if (isLoadAll) {
                    isLoadAll = false;
                    isLoading = false;
                    notifyLoadAllFinish();//读取结束
                } else {
                    isLoading = false;
                }
            }
        }
    }

    /** 刷新路径追加，然后读取缓存数据
     */
    public void readAppend(JL_DevicePath devicePath) {
        current = current.getDeviceRes(devicePath);
        notifyCurrentPathChange();
        // Cached entries are shown at once. A read starts only when the cache holds none, so
        // further pages of a partly cached folder wait for a later loadMore call.
        if (!readForCache()) {
            loadMore();
        }
    }

    public void readBack() {
        // The parent is found by stepping the current path back one level and looking it up from
        // root.
        JL_DevicePath devicePath = current.getJl_devicePath().copy();
        devicePath.back();
        current = root.getDeviceRes(devicePath);
        notifyCurrentPathChange();
        if (!readForCache()) {
            loadMore();
        }
    }

    /** 从缓存读取
     */
    private boolean readForCache() {
        List<JL_DevicePath> result = current.toDeviceFilePathList(true, false);

        Dbug.i(tag, "----------------read from cache-------------------" + current.getJl_devicePath().getPathString());
        for (JL_DevicePath path : result) {
            Dbug.i(tag, path.getFileNameString());
        }
        boolean isComplete = current.isLoadComplete(false);
        notifyPathDataRevice(result, isComplete);
        return result.size() > 0;
    }

    private long begin;

    /**
     * 全部读取
     */
    public void loadAll() {
        notifyLoadAllBegin();
        if (root.isLoadComplete(true)) {
            notifyLoadAllFinish();
        } else {
            isLoadAll = true;
            // If a read is already in flight, loadMore returns at once. Because isLoadAll is now
            // set, the load continues when that page arrives.
            loadMore();
        }
    }

    public boolean loadRecFile(){
        if(isLoading || isLoadAll){
            return false;
        }
        List<JL_DevicePath> result = root.toDeviceFilePathList(true, false);
        for(JL_DevicePath n : result){
            // Only the entries already listed under root are searched. The name match ignores
            // case, and the first match is queued and read.
            if(n.getFileNameString().equalsIgnoreCase("JL_REC")){
                addCache(root.getDeviceRes(n));
                readResByParentPath();
                return true;
            }
        }
        return false;
    }

    public void setOnLoadStateListener(OnLoadStateListener onLoadStateListener) {
        this.mOnLoadStateListener = onLoadStateListener;
    }

    private void addCache(DeviceRes deviceRes) {
        JL_DevicePath devicePath = deviceRes.getJl_devicePath().copy();
        devicePath.setStartIndex(deviceRes.getStartIndex());
        // A path whose current dir index equals that of any queued path is dropped, so the same
        // folder is not queued twice.
        for (JL_DevicePath n : cacheLoadQueue) {
            if (devicePath.getCurrentDirIndex() == n.getCurrentDirIndex()) {
                return;
            }
        }
        cacheLoadQueue.add(devicePath);
    }

    /**
     * 根据缓存路径来读取资源
     */
    private void readResByParentPath() {
        isLoading = true;//正在加载，设置加载标志为true
        int ret = mJl_bluetoothRcsp.getDirFiles(cacheLoadQueue.peek(), PAGE_SIZE, false, new JL_BluetoothRcspRespond() {

            @Override
            public void onRespond(byte[] data) {
                super.onRespond(data);
                handleDataReceive(data);
            }

            @Override
            public void onRespond(int ret, int data) {
                super.onRespond(ret, data);
                // A result code of 5 sends the same request again at once and leaves the queue and
                // isLoading unchanged.
                if (ret == 5) {
                    readResByParentPath();
                    Dbug.e(tag, "------------readResByParentPath busy--------------" + "ret=" + ret);
                    return;
                }
                if (ret != 0) {
                    Dbug.e(tag, "------------readResByParentPath failed--------------" + "ret=" + ret + "\tdata=" + data);
                    handleDataReadFailed();
                }
            }
        });
        if (ret != 0) {
            handleDataReadFailed();
        }
    }

    private void handleDataReadFailed() {
        isLoading = false;
        // A failed read also ends a load-all; its listener drops the action that waited for it.
        isLoadAll = false;
        // poll returns null on an empty queue, so the listener may receive null.
        notifyPathDataReadFailed(cacheLoadQueue.poll());
    }

    /**
     * 处理接收的数据
     */
    private void handleDataReceive(byte[] data) {
        JL_DevicePath cachePath = cacheLoadQueue.peek();
        List<JL_FileInfoItem> fileItems = mJl_bluetoothRcsp.getFileItems(data);
        // The first item of a reply names the folder that was read. It must match the queued head,
        // or the reply is handled as a failure. Removing that item leaves only the folder's
        // children.
        if (fileItems.size() > 0 && cachePath.getFileItem().getFileName().equals(fileItems.remove(0).getFileName())) {
            cacheLoadQueue.poll();
            DeviceRes deviceRes = root.getDeviceRes(cachePath);
            List<JL_DevicePath> result = new ArrayList<>();
            for (JL_FileInfoItem fileInfoItem : fileItems) {
                JL_DevicePath devicePath = cachePath.copy();
                devicePath.append(fileInfoItem);
                if (fileInfoItem.isRegFile()) {
                    deviceRes.add(new DeviceResFile(devicePath));
                } else {
                    deviceRes.add(new DeviceResFloder(devicePath));
                }
                // Every child goes into the tree. The reported list, however, keeps only regular
                // files and the folders that DeviceRes.isFilter does not exclude.
                if (devicePath.isRegFile() || !DeviceRes.isFilter(devicePath)) {
                    result.add(devicePath);
                }
            }

            // A short page ends the folder. With 20 children the folder stays incomplete and the
            // next loadMore asks for another page; with 7 children it is marked complete.
            boolean isComplete = fileItems.size() < PAGE_SIZE;
            deviceRes.setLoadComplete(isComplete);
            // Only a page for the folder on screen reaches the listener. Pages for other folders
            // are only cached.
            if (cachePath.getCurrentDirIndex() == current.getJl_devicePath().getCurrentDirIndex()) {
                notifyPathDataRevice(result, isComplete);
            }

            isLoading = false;//清除加载标志
            // In load-all mode each page chains the next request until the whole tree is complete.
            // A page for another folder chains the one loadMore dropped for the folder on screen.
            if (isLoadAll || cachePath.getCurrentDirIndex() != current.getJl_devicePath().getCurrentDirIndex()) {
                loadMore();
            }
        } else {
            handleDataReadFailed();
        }
    }

    private void notifyPathDataRevice(List<JL_DevicePath> result, boolean isComplete) {
        if (mOnLoadStateListener != null) {
            mOnLoadStateListener.onLoad(result, isComplete);
        }
    }

    private void notifyPathDataReadFailed(JL_DevicePath cache) {
        if (mOnLoadStateListener != null) {
            mOnLoadStateListener.onLoadFiled(cache);
        }
    }

    private void notifyCurrentPathChange() {
        if (mOnLoadStateListener != null) {
            mOnLoadStateListener.onCurrentPathChange(current.getJl_devicePath().copy());
        }
    }

    private void notifyLoadAllFinish() {
        long usedTime = new Date().getTime() - begin;
        Dbug.e(tag, "load all take time=" + usedTime);
        if (mOnLoadStateListener != null) {
            mOnLoadStateListener.onLoadAllFinish();
        }
    }

    private void notifyLoadAllBegin() {
        begin = new Date().getTime();
        if (mOnLoadStateListener != null) {
            mOnLoadStateListener.onLoadAllBegin();
        }
    }

    /**
     * onLoad receives the shown entries of the current folder and whether that folder is fully
     * loaded. onLoadFiled receives the queued path whose read failed.
     */
    public interface OnLoadStateListener {
        void onLoadAllFinish();

        void onLoadAllBegin();

        void onLoad(List<JL_DevicePath> result, boolean isComplete);

        void onLoadFiled(JL_DevicePath cache);

        void onCurrentPathChange(JL_DevicePath current);
    }

    public DeviceRes getRootRes() {
        return root;
    }

    public DeviceRes getCurrent() {
        return current;
    }
}
