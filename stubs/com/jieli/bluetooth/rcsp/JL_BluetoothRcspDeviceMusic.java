/*
 * Stand-in replacement for the speaker maker's Bluetooth SDK, written from the app's calls only:
 * the speaker's files as the app sees them, an entry (JL_FileInfoItem) and the chain of entries
 * from a storage's root to one of them (JL_DevicePath).
 */
package com.jieli.bluetooth.rcsp;

import java.util.ArrayList;
import java.util.List;

public class JL_BluetoothRcspDeviceMusic {

    /** One file or folder on a speaker's storage, known by its cluster number. */
    public static class JL_FileInfoItem {
        private final int cluster;
        private final String name;
        private final boolean regFile;
        private boolean love;

        JL_FileInfoItem(int cluster, String name, boolean regFile) {
            this.cluster = cluster;
            this.name = name;
            this.regFile = regFile;
        }

        public int getCusterIndex() {
            return cluster;
        }

        public String getFileName() {
            return name;
        }

        public boolean isRegFile() {
            return regFile;
        }

        /** The app's favourite mark; the speaker knows nothing of it. */
        public boolean isLove() {
            return love;
        }

        public void setLove(boolean love) {
            this.love = love;
        }
    }

    /**
     * Entries from the root folder ("ROOT") of one storage down to a folder or file. Copies share
     * the entries, so a favourite mark set through one path shows through every copy. For a
     * folder, the start index (from 1) is the first child a listing of it returns.
     */
    public static class JL_DevicePath {
        final int storage;
        final List<JL_FileInfoItem> items = new ArrayList<>();
        int startIndex = 1;

        JL_DevicePath(int storage) {
            this.storage = storage;
        }

        public JL_DevicePath copy() {
            JL_DevicePath copy = new JL_DevicePath(storage);
            copy.items.addAll(items);
            copy.startIndex = startIndex;
            return copy;
        }

        /** Goes one level down, into item; the start index is back at the first child. */
        public void append(JL_FileInfoItem item) {
            items.add(item);
            startIndex = 1;
        }

        /** Goes one level up; at the root it stays at the root. */
        public void back() {
            if (items.size() > 1) {
                items.remove(items.size() - 1);
                startIndex = 1;
            }
        }

        public JL_FileInfoItem getFileItem() {
            return items.get(items.size() - 1);
        }

        public String getFileNameString() {
            return getFileItem().getFileName();
        }

        /** Names joined, each folder followed by '/': "ROOT/JL_REC/" or "ROOT/JL_REC/FM0001.MP3". */
        public String getPathString() {
            StringBuilder path = new StringBuilder();
            for (JL_FileInfoItem item : items) {
                path.append(item.getFileName()).append(item.isRegFile() ? "" : "/");
            }
            return path.toString();
        }

        /** Depth below the root: 1 for the root's own children. */
        public int getLevel() {
            return items.size() - 1;
        }

        /** Entries in the chain: 1 at the root. */
        public int getCurrentPathLevel() {
            return items.size();
        }

        /** The cluster number of the last entry, which tells folders of one storage apart. */
        public int getCurrentDirIndex() {
            return getFileItem().getCusterIndex();
        }

        public void setStartIndex(int startIndex) {
            this.startIndex = startIndex;
        }

        public boolean isRegFile() {
            return getFileItem().isRegFile();
        }
    }
}
