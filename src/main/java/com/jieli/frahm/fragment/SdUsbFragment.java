/*
 * Shows and controls music on one storage device of a connected Bluetooth audio box over the
 * JL_BluetoothRcsp protocol. An identify command, or a resume after a recording, leads to
 * updateAllFileList, which fetches the root folder. Each reply goes through handleRespondFileData,
 * which inserts entries into mAllFilePath in tree order and requests subfolders and further root
 * pages, while mFolderRequestCount tracks outstanding work until onFileListFinish marks the list
 * complete. The list view shows mAllFilePath, an expanded/collapsed copy (mShowFilePaths) or
 * search results (mFilterFilePath), and favourite ("love") songs drive an optional playback order.
 * Device callbacks update the track name, time labels and progress bar, and a Handler polls play
 * time once a second while playing.
 */
package com.jieli.frahm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.audio.base.JL_Time;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.frahm.MainActivity;
import com.jieli.frahm.R;
import com.jieli.frahm.framework.FileListAdapter;
import com.jieli.frahm.utils.CHexConver;
import com.jieli.frahm.utils.Constants;
import com.jieli.frahm.utils.Dbug;
import com.jieli.frahm.utils.LoveSongManager;
import com.jieli.frahm.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Only one of each kind of device list is kept per instance, so the three path lists, the request
 * counter and the completion flag are shared by every response callback and UI handler below.
 */
public class SdUsbFragment extends Fragment {

    private static final String TAG = SdUsbFragment.class.getSimpleName();

    //Box type define
    public void setTagRes(int tagRes){
        this.tagRes = tagRes;
    }

    public void setPlayLove(boolean playLove){
        this.mPlayLove = playLove;
    }

    public boolean isPlayLove(){
        return mPlayLove;
    }

    //Fragment changed....
    public void setRadioRecordUpdated(){
        // Read by onResume and updateAllFileList so the next refresh fetches only what a recording
        // added instead of reloading everything.
        mRecordDone = true;
    }

    public void setPlaying(boolean isPlaying){
        // Polling starts only on a change from stopped to playing, so repeated "playing"
        // notifications do not start extra chains of mPlayProcessRunnable; the chain stops itself
        // once mIsPlaying turns false.
        if (isPlaying && !mIsPlaying){
            if (mJLBluetoothRcsp == null){
                // Falls back to instantiate(null) when called before onCreate has created the
                // instance with a context.
                mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
            }

            mHandler.postDelayed(mPlayProcessRunnable, 1000);
        }

        mIsPlaying = isPlaying;
    }

    public void cleanFileList(){
        // Resetting mAllFileNameOK makes the next updateAllFileList do a full reload from the root
        // rather than the incremental recording path.
        mAllFilePath.clear();
        mShowFilePaths.clear();
        mFilterFilePath.clear();
        mAllFileNameOK = false;
    }

    public void setDeviceIndex(byte index) {
        mDeviceIndex = index;
    }

    public void setCurrentPlayFileClusterNumber(int clusterNumber) {
        // Stored even when the adapter does not exist yet; onCreateView applies it once the
        // adapter is built.
        mClusterNumber = clusterNumber;
        if (mFileListAdapter != null) {
            mFileListAdapter.setPlayFileCluster(mClusterNumber);
        }
    }

    public void setCurrentPlayFileName(String fileName) {
        // The name is kept so onCreateView can show it if the view is created after the callback
        // arrived.
        mPlayFileName = fileName;
        if (mTrackName != null) {
            mTrackName.setText(mPlayFileName);
        }
    }

    InputMethodManager inputMethodManager;
    EditText mSearchText ;
    ImageView mSearchButton;
    TextView mTrackName;
    TextView mCurrentTime;
    TextView mTotalTime;
    SeekBar mPlayProcess;

    // Tag image of the box type
    ImageView mTagImageView;

    ListView mFileList;
    FileListAdapter mFileListAdapter;

    /**
     * Also created lazily with a null context by several methods, so any entry point can run
     * before onCreate.
     */
    JL_BluetoothRcsp mJLBluetoothRcsp;
    /**
     * Compared with the second byte of identify replies and with the device's music device index,
     * so one fragment per storage device ignores the others' traffic.
     */
    byte mDeviceIndex;

    /**
     * Created on the thread that constructs the fragment, so the poll and the delayed reload run
     * there.
     */
    Handler mHandler = new Handler();

    int mClusterNumber;
    String mPlayFileName;
    boolean mRecordDone = false;
    private LoveSongManager mLoveSongManager;
    boolean mPlayLove = false;
    /**
     * A value of -1 leaves the layout's own tag image in place in onCreateView.
     */
    int tagRes = R.drawable.bg_sd_mode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mFirst = true;
        // Registers the callback at creation; onPause/onResume unregister and register it again
        // around visibility.
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);

        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The "sdorusb" key keeps these favourites apart from other sources' lists in
        // LoveSongManager.
        mLoveSongManager = new LoveSongManager(getContext(), "sdorusb");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Dbug.e(TAG,"onActivityCreated=-------" + mDeviceIndex);
    }

    /**
     * Sends a two-byte command whose first byte is 0x95 and second is this device's index; the
     * answer comes back through mJLBluetoothRcspCallback.onDeviceCommand, not through this respond
     * callback.
     */
    public void requestDeviceIdentify() {
        byte data[] = new byte[2];
        data[0] = (byte) 0x95;
        data[1] = mDeviceIndex;

        if (mJLBluetoothRcsp == null) {
            mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        }
        mJLBluetoothRcsp.sendCommandToDevice(data, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int iCommand, int iRespondCode) {
                super.onRespond(iCommand, iRespondCode);
                if (iCommand != 0) {
                    // A response command value of 11 sends the same request again; any other
                    // non-zero value is dropped.
                    if (11 == iCommand) {
                        requestDeviceIdentify();
                    }
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sd_usb, container, false);

        mSearchText = (EditText) view.findViewById(R.id.search_text);
        // Selected state lets the text view scroll (marquee) long text when the layout asks for
        // it.
        mSearchText.setSelected(true);
        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit re-runs the search, so clearing the box restores the unfiltered list.
                updateFileList();
            }
        });
        mSearchButton = (ImageView) view.findViewById(R.id.search);
        mSearchButton.setFocusable(false);
        mSearchButton.setFocusableInTouchMode(false);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the search box and keyboard together so the keyboard never stays up for
                // a hidden field.
                if (mSearchText.getVisibility() == View.VISIBLE) {
                    mSearchText.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                } else {
                    mSearchText.setVisibility(View.VISIBLE);
                    mSearchText.requestFocus();
                    inputMethodManager.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        mTrackName = (TextView) view.findViewById(R.id.track_name);
        mTrackName.setSelected(true);
        if (mPlayFileName != null) {
            mTrackName.setText(mPlayFileName);
        }
        mCurrentTime = (TextView) view.findViewById(R.id.current_time);
        mTotalTime = (TextView) view.findViewById(R.id.total_time);
        mPlayProcess = (SeekBar) view.findViewById(R.id.play_process);
        mTagImageView = (ImageView) view.findViewById(R.id.iv_bg_tag);

        if(tagRes != -1){
            mTagImageView.setImageResource(tagRes);
        }

        // Consuming every touch makes the bar display-only; progress is set only by the time
        // callbacks.
        mPlayProcess.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mFileList = (ListView) view.findViewById(R.id.file_list);
        // The adapter outlives the view, so a recreated view reuses the list and love callback
        // state.
        if (mFileListAdapter == null) {
            mFileListAdapter = new FileListAdapter(getActivity().getApplicationContext());
        }
        mFileListAdapter.setPlayFileCluster(mClusterNumber);
        mFileList.setAdapter(mFileListAdapter);
        mFileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = (JL_BluetoothRcspDeviceMusic.JL_DevicePath) mFileListAdapter.getItem(position);
                // Regular files start playback; folder rows toggle between showing and hiding
                // their contents.
                if (filePath.isRegFile()) {
                    playSong(filePath);
                } else {
                    // This is a copy of the adapter's list: the inserts and removals below change
                    // the copy, which is then set back.
                    List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> showFilePaths = mFileListAdapter.getFileList();
                    // A folder in the last row cannot have its children shown below it yet, so it
                    // is always expanded: each direct child goes in right after it, e.g. folder at
                    // 7 with children a, b puts a at 8 and b at 9 by advancing position after each
                    // insert.
                    if (position + 1 == mFileListAdapter.getCount()) {
                        List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> subFiles = getSubFiles(filePath);
                        if (!subFiles.isEmpty()) {
                            for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file : subFiles) {
                                showFilePaths.add(position + 1, file);
                                position += 1;
                            }
                        }
                        mFileListAdapter.setFileList(showFilePaths);
                    } else {
                        // The row after a folder decides its state: if that row's parent is
                        // another folder the folder is collapsed and gets expanded, otherwise its
                        // contents are showing.
                        JL_BluetoothRcspDeviceMusic.JL_DevicePath nextFilePath = (JL_BluetoothRcspDeviceMusic.JL_DevicePath) mFileListAdapter.getItem(position + 1);
                        // Copied before back() so the adapter's entry keeps its full path.
                        nextFilePath = nextFilePath.copy();
                        nextFilePath.back();
                        if (nextFilePath.getCurrentDirIndex() != filePath.getCurrentDirIndex()) {
                            List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> subFiles = getSubFiles(filePath);
                            if (!subFiles.isEmpty()) {
                                for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file : subFiles) {
                                    showFilePaths.add(position + 1, file);
                                    position += 1;
                                }
                            }
                        } else {
                            // Collapsing removes every descendant, not just direct children, so
                            // nested folders that were opened also disappear; rows are matched by
                            // cluster index.
                            List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> subFiles = getAllSubFiles(filePath);
                            if (!subFiles.isEmpty()) {
                                for (int i = 0; i < showFilePaths.size(); i++) {
                                    JL_BluetoothRcspDeviceMusic.JL_DevicePath file = showFilePaths.get(i);
                                    for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file1 : subFiles) {
                                        if (file.getFileItem().getCusterIndex() == file1.getFileItem().getCusterIndex()) {
                                            showFilePaths.remove(i);
                                            // Steps the index back so the element that slid into
                                            // slot i after the removal is also checked.
                                            i--;
                                        }
                                    }
                                }
                            }
                        }
                        mFileListAdapter.setFileList(mShowFilePaths);
                    }
                }
            }
        });
        mFileListAdapter.setOnLoveClickCallback(new FileListAdapter.OnLoveClickCallback() {
            @Override
            public void onClick(JL_BluetoothRcspDeviceMusic.JL_FileInfoItem jl_fileInfoItem) {

                // Toggles the favourite both in the persistent store and on the item so the row
                // redraws correctly after notifyDataSetChanged.
                if (jl_fileInfoItem.isLove()){
                    mLoveSongManager.remove(jl_fileInfoItem.getCusterIndex(), jl_fileInfoItem.getFileName());
                    jl_fileInfoItem.setLove(false);
                    // Removing the last favourite switches favourite-only playback off here and in
                    // MainActivity, since there would be nothing left to play.
                    if ( !hasLoveSong() ) {
                        mPlayLove = false;
                        ((MainActivity)getActivity()).setLovePlayState(false);
                    }
                }else {
                    mLoveSongManager.save(jl_fileInfoItem.getCusterIndex(), jl_fileInfoItem.getFileName());
                    jl_fileInfoItem.setLove(true);
                }
                mFileListAdapter.notifyDataSetChanged();
            }
        });

        // Restores what was shown before the view was destroyed: search results first, then the
        // expanded/collapsed list, then the full list.
        if (!mAllFilePath.isEmpty()) {
            if (!mFilterFilePath.isEmpty()) {
                mFileListAdapter.setFileList(mFilterFilePath);
                mSearchText.setVisibility(View.VISIBLE);
            } else if (!mShowFilePaths.isEmpty() ) {
                mFileListAdapter.setFileList(mShowFilePaths);
            } else {
                mFileListAdapter.setFileList(mAllFilePath);
            }
        }

        return view;
    }

    /**
     * Number of entries asked for per root page; subfolders are requested with a count of 0
     * instead.
     */
    private static final int PAGE_SIZE = 20;
    JL_BluetoothRcspDeviceMusic.JL_DevicePath mRoot;
    /**
     * Flattened tree of every known file and folder, with each folder followed by its contents,
     * filled by handleRespondFileData.
     */
    List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> mAllFilePath = new ArrayList<>();
    List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> mShowFilePaths = new ArrayList<>();
    List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> mFilterFilePath = new ArrayList<>();
    /**
     * True once mFolderRequestCount drops to zero; false forces updateAllFileList to reload from
     * the root.
     */
    boolean mAllFileNameOK;
    /**
     * Number of directory requests still open; each request adds one and onFileListFinish takes
     * one away.
     */
    private int mFolderRequestCount = 0;

    /**
     * Synchronized because replies for several folders can arrive while another is still being
     * merged into mAllFilePath.
     */
    private final synchronized void handleRespondFileData(final JL_BluetoothRcspDeviceMusic.JL_DevicePath parent, byte data[]) {
        // Drops the reply, while still counting it as finished, only when both the device's
        // current mode is not music mode and its music device index is not this fragment's.
        if (mJLBluetoothRcsp.getCurrentDeviceMode() != mJLBluetoothRcsp.getDeviceMusicModeIndex() &&  (mJLBluetoothRcsp.getDeviceMusicDeviceIndex() != mDeviceIndex)) {
            onFileListFinish();
            return;
        }
        List<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem> fileInfos = mJLBluetoothRcsp.getFileItems(data);
        if (fileInfos == null || fileInfos.isEmpty()) {
            onFileListFinish();
            return;
        }

        // Works on a copy because the caller's path object is reused for the next page request.
        final JL_BluetoothRcspDeviceMusic.JL_DevicePath parentReal = parent.copy();
        // The first item of a reply must carry the parent folder's cluster index; a reply for some
        // other folder is ignored, and that item is then removed so only children remain.
        if (parentReal.getFileItem().getCusterIndex() != fileInfos.get(0).getCusterIndex()) {
            onFileListFinish();
            return;
        }
        fileInfos.remove(0);
        if (fileInfos.isEmpty()) {
            onFileListFinish();
            return;
        }

        // First finds the parent's row and moves past every row with the same cluster index,
        // giving the first position right after the folder entry.
        boolean bFound = false;
        int postion =0;
        for (postion = 0; postion < mAllFilePath.size(); postion++) {
            final JL_BluetoothRcspDeviceMusic.JL_DevicePath exist = mAllFilePath.get(postion);
            if (exist.getFileItem().getCusterIndex() == parentReal.getFileItem().getCusterIndex()) {
                bFound =true;
                break;
            }
        }

        if(bFound){
            for (; postion < mAllFilePath.size(); postion++) {
                final JL_BluetoothRcspDeviceMusic.JL_DevicePath exist = mAllFilePath.get(postion);
                if (exist.getFileItem().getCusterIndex() != parentReal.getFileItem().getCusterIndex()) {
                    break;
                }
            }
        }

        bFound = false;
        // Each child becomes a full path (parent plus item) and is added only if no existing entry
        // has the same path string, so repeated pages do not create duplicates.
        for (JL_BluetoothRcspDeviceMusic.JL_FileInfoItem fileInfoItem : fileInfos) {
            JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = parentReal.copy();
            filePath.append(fileInfoItem);
            bFound = false;

            for (JL_BluetoothRcspDeviceMusic.JL_DevicePath exist : mAllFilePath) {
                if (filePath.getPathString().equals(exist.getPathString())) {
                    bFound = true;
                    break;
                }
            }

            if (!bFound) {
                // Advances past rows that already lie anywhere below the parent by walking each
                // row's ancestors up to path level 1; e.g. parent at 3 with rows 4–6 inside it
                // puts the new entry at 7, and postion becomes 8 for the next child.
                for (; postion < mAllFilePath.size(); postion++) {
                    final JL_BluetoothRcspDeviceMusic.JL_DevicePath exist = mAllFilePath.get(postion);
                    JL_BluetoothRcspDeviceMusic.JL_DevicePath existDir = exist.copy();
                    existDir.back();

                    boolean inDir = false;
                    do {
                        if (existDir.getFileItem().getCusterIndex() == parentReal.getFileItem().getCusterIndex()) {
                            inDir = true;
                            break;
                        }
                        existDir.back();
                    }while(1 != existDir.getCurrentPathLevel());

                    if (!inDir) {
                        break;
                    }
                }

                mAllFilePath.add(postion, filePath);
                JL_BluetoothRcspDeviceMusic.JL_FileInfoItem jl_fileInfoItem = filePath.getFileItem();
                // Marks favourites when they are inserted so the love icon and favourite playback
                // are right without another pass.
                if (mLoveSongManager.isLove(jl_fileInfoItem.getCusterIndex(), jl_fileInfoItem.getFileName())){
                    jl_fileInfoItem.setLove(true);
                }

                postion = postion + 1;
                // Each subfolder found leads to one request for its contents from start index 1;
                // its replies come back into this method, so the whole tree is walked depth first
                // as replies arrive.
                if (!filePath.isRegFile()) {
                    final JL_BluetoothRcspDeviceMusic.JL_DevicePath folder = filePath.copy();
                    // Counted before sending, so the total cannot reach zero while this request is
                    // still open.
                    mFolderRequestCount += 1;
                    folder.setStartIndex(1);
                    // A non-zero return means the request was not sent, so the count is given back
                    // at once.
                    if (0 != mJLBluetoothRcsp.getDirFiles(folder, 0, false, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(byte[] data) {
                            super.onRespond(data);
                            handleRespondFileData(folder, data);
                        }

                        @Override
                        public void onRespond(int iCommand, int iRespondCode) {
                            super.onRespond(iCommand, iRespondCode);
                            // Both branches call onFileListFinish, so every completion reply takes
                            // one away from the count whatever its command value; a value of 11
                            // also marks the list as not complete.
                            if (iCommand != 0) {
                                onFileListFinish();
                            } else {
                                onFileListFinish();
                            }
                            if (11 == iCommand) {
                                mAllFileNameOK = false;
                            }
                        }
                    })) {
                        onFileListFinish();
                    }
                }


            }
        }

        // Only root replies are paged: after showing what has arrived so far, the next page starts
        // after the root's known children, e.g. 20 children already listed gives start index 21.
        if (mRoot.getPathString().equals(parentReal.getPathString())) {

            mFileListAdapter.setFileList(mAllFilePath);
            // mShowFilePaths takes the adapter's list, so the expand/collapse state starts from
            // the full tree.
            mShowFilePaths = mFileListAdapter.getFileList();

            mFolderRequestCount += 1;
            int existFileCount = getSubFiles(parent).size() + 1;
            parent.setStartIndex(existFileCount);
            if (0 != mJLBluetoothRcsp.getDirFiles(parent, PAGE_SIZE, false, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(byte[] data) {
                    super.onRespond(data);
                    handleRespondFileData(parent, data);
                }

                @Override
                public void onRespond(int iCommand, int iRespondCode) {
                    super.onRespond(iCommand, iRespondCode);
                    if (iCommand != 0) {
                        onFileListFinish();
                    } else {
                        onFileListFinish();
                    }
                    if (11 == iCommand) {
                        mAllFileNameOK = false;
                    }
                }
            })) {
                onFileListFinish();
            }
        }
        // Accounts for the reply that was just handled.
        onFileListFinish();
    }

    /**
     * When the last open request ends, the list is marked complete and the playing row is
     * highlighted again, since rows may have arrived after the cluster number was set.
     */
    private void onFileListFinish() {
        mFolderRequestCount -= 1;
        if (mFolderRequestCount == 0) {
            mAllFileNameOK = true;
            setCurrentPlayFileClusterNumber(mClusterNumber);
            if (mLoveSongManager == null) {
                mLoveSongManager = new LoveSongManager(getContext(), "sdorusb");
            }
            // Once the stored favourites exceed Constants.REFRESH_LOVE_SONG_SIZE, the store is
            // rebuilt from files actually on the device, so entries for files no longer present
            // are dropped.
            if (mLoveSongManager.getLoveSongInfos() != null && mLoveSongManager.getLoveSongInfos().size() > Constants.REFRESH_LOVE_SONG_SIZE) {
                mLoveSongManager.removeAll();
                for (JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath : mAllFilePath) {
                    if (jl_devicePath.isRegFile()) {
                        if (jl_devicePath.getFileItem().isLove()) {
                            mLoveSongManager.add(jl_devicePath.getFileItem().getCusterIndex(), jl_devicePath.getFileItem().getFileName());
                        }
                    }
                }
                mLoveSongManager.refresh();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A finished recording triggers a refresh so new recordings appear when the fragment
        // returns.
        if (mRecordDone) {
            updateAllFileList();
        }
        // The mode attributes are requested only when registerBluetoothCallback returns true.
        if (mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback)) {
            mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getDeviceMusicModeIndex(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the time-poll chain at its next run and stops UI updates while hidden.
        mIsPlaying = false;
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hides a keyboard the search box may have left open before its view goes away.
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
    }

    /**
     * Direct children only: an entry belongs when the folder one level above it has the same
     * directory index as dir.
     */
    private List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> getSubFiles(JL_BluetoothRcspDeviceMusic.JL_DevicePath dir) {
        List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> subFiles = new ArrayList<>();
        for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file : mAllFilePath) {
            final JL_BluetoothRcspDeviceMusic.JL_DevicePath subFile = file.copy();
            subFile.back();

            if (subFile.getCurrentDirIndex() == dir.getCurrentDirIndex()) {
                subFiles.add(file);
            }
        }
        return subFiles;
    }

    /**
     * All descendants: each entry's ancestors are walked up to path level 1, and it is taken as
     * soon as one matches dir's directory index.
     */
    private List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> getAllSubFiles(JL_BluetoothRcspDeviceMusic.JL_DevicePath dir) {
        List<JL_BluetoothRcspDeviceMusic.JL_DevicePath> subFiles = new ArrayList<>();

        for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file : mAllFilePath) {
            final JL_BluetoothRcspDeviceMusic.JL_DevicePath subFile = file.copy();
            do{
                if (1 == subFile.getCurrentPathLevel()) {
                    break;
                }
                subFile.back();
                if (subFile.getCurrentDirIndex() == dir.getCurrentDirIndex()) {
                    subFiles.add(file);
                    break;
                }
            }while(true);
        }
        return subFiles;
    }

    /**
     * Empty text returns to the expand/collapse list; otherwise the search runs over the full
     * tree, including rows inside collapsed folders.
     */
    private void updateFileList() {
        String text = mSearchText.getText().toString();
        if (text.isEmpty()) {
            mFilterFilePath.clear();
            mFileListAdapter.setFileList(mShowFilePaths);
        } else {
            mFilterFilePath.clear();
            for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file : mAllFilePath) {
                // ".mp3" and ".wav" are removed (case-sensitive) so an extension alone does not
                // match; the query is quoted, so regex characters match literally and case is
                // ignored, e.g. "LOVE" matches "my love.mp3".
                String fileName = file.getFileNameString().replace(".mp3","").replace(".wav","");
                Pattern pattern = Pattern.compile(Pattern.quote(text), Pattern.CASE_INSENSITIVE);
                Matcher matcher = pattern.matcher(fileName);
                if (matcher.find() ) {
                    // Results are copies, so later changes to them do not touch the full list.
                    JL_BluetoothRcspDeviceMusic.JL_DevicePath wantedFile = file.copy();
                    mFilterFilePath.add(wantedFile);
                }
            }
            mFileListAdapter.setFileList(mFilterFilePath);
        }
    }

    /**
     * Scans the loaded list, not the persistent store, so only favourites on this device count.
     */
    public boolean hasLoveSong(){
        boolean hasLove = false;
        if (mAllFilePath != null) {
            for (JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath : mAllFilePath) {
                if (jl_devicePath.getFileItem().isLove()) {
                    hasLove = true;
                    break;
                }
            }
        }
        return  hasLove;
    }

    /**
     * Returns the first favourite after the current cluster's row; if none follows it wraps to the
     * first favourite in the list (possibly the current file), and returns null only when there is
     * none at all.
     */
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getNextLoveFilePath(int currentCluster){
        boolean next = false;
        for (JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath : mAllFilePath) {
            if (jl_devicePath.getFileItem().getCusterIndex() == currentCluster) {
                next =  true;
            } else if (next && jl_devicePath.getFileItem().isLove()) {
                return jl_devicePath;
            }
        }
        Iterator<JL_BluetoothRcspDeviceMusic.JL_DevicePath> iterator = mAllFilePath.iterator();

        while (iterator.hasNext()){
            JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath = iterator.next();
            if (jl_devicePath.getFileItem().isLove()) {
                return jl_devicePath;
            }
        }

        return null;
    }

    /**
     * Returns the last favourite before the current row; if the current row is found with no
     * favourite before it the result is null, and if the cluster is not in the list the first
     * favourite is returned.
     */
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getPreLoveFilePath(int currentCluster){
        JL_BluetoothRcspDeviceMusic.JL_DevicePath preLoveFilePath = null;

        for (JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath : mAllFilePath) {
            if (jl_devicePath.getFileItem().getCusterIndex() == currentCluster){
                return preLoveFilePath;
            }
            if (jl_devicePath.getFileItem().isLove()){
                preLoveFilePath = jl_devicePath;
            }
        }
        Iterator<JL_BluetoothRcspDeviceMusic.JL_DevicePath> iterator = mAllFilePath.iterator();

        while (iterator.hasNext()){
            JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath = iterator.next();
            if (jl_devicePath.getFileItem().isLove()) {
                return jl_devicePath;
            }
        }
        return null;
    }

    /**
     * Like getNextLoveFilePath, except that it returns null when the current file is already a
     * favourite, so favourite mode keeps playing it.
     */
    public JL_BluetoothRcspDeviceMusic.JL_DevicePath getCurrentLoveFilePath(int currentCluster) {

        boolean isNext = false;
        for (JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath : mAllFilePath) {
            if (jl_devicePath.getFileItem().getCusterIndex() == currentCluster) {
                isNext =  true;
                // The current file is already a love song
                if (jl_devicePath.getFileItem().isLove()) {
                    return null;
                }
            } else if (isNext && jl_devicePath.getFileItem().isLove()) {
                return jl_devicePath;
            }
        }
        Iterator<JL_BluetoothRcspDeviceMusic.JL_DevicePath> iterator = mAllFilePath.iterator();

        while (iterator.hasNext()){
            JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath = iterator.next();
            if (jl_devicePath.getFileItem().isLove()) {
                return jl_devicePath;
            }
        }

        return null;
    }

    /**
     * Next and previous are handled here only in favourite mode; a false result lets the caller
     * fall back to ordinary device controls.
     */
    public boolean playNext() {
        boolean played= false;
        if (mPlayLove) {
            JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = getNextLoveFilePath(mFileListAdapter.getPlayFileCluster());
            played = playSong(filePath);
        }

        return played;
    }

    public boolean playPre(){
        boolean played = false;
        if (mPlayLove) {
            JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = getPreLoveFilePath(mFileListAdapter.getPlayFileCluster());
            played = playSong(filePath);
        }
        return played;
    }

    public boolean playCurrent(){
        boolean played = false;
        // Also guarded against a missing adapter, since it may be called before onCreateView has
        // run.
        if (mPlayLove && mFileListAdapter != null) {
            JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = getCurrentLoveFilePath(mFileListAdapter.getPlayFileCluster());
            played = playSong(filePath);
        }
        return played;
    }

    /**
     * Returns true for any non-null path, whatever the send result; the playing row is highlighted
     * when the send returns 0 and again when the device replies with command 0.
     */
    private boolean playSong(JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath) {
        if (filePath == null) {
            return false;
        }
        int ret = mJLBluetoothRcsp.deviceMusicPlayFile(filePath, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int iCommand, int iRespondCode) {
                super.onRespond(iCommand, iRespondCode);
                if (iCommand == 0) {
                    mFileListAdapter.setPlayFileCluster(filePath.getFileItem().getCusterIndex());
                }
            }
        });
        if (ret==0) {
            mFileListAdapter.setPlayFileCluster(filePath.getFileItem().getCusterIndex());
        }
        return true;
    }

    public void updateAllFileList() {
        if (mJLBluetoothRcsp == null) {
            mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        }

        // An incomplete list is fully reloaded after a 500 ms delay; a complete one is only topped
        // up after a recording.
        if (!mAllFileNameOK) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Reset to 1 for the root request, discarding counts from any earlier reload
                    // that did not finish.
                    mFolderRequestCount = 1;
                    mRoot = mJLBluetoothRcsp.getDeviceRootPath(0);
                    mJLBluetoothRcsp.getDirFiles(mRoot, PAGE_SIZE, false, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(byte[] data) {
                            super.onRespond(data);
                            // Any reply whose length is not 4 clears all three lists first, so the
                            // reload rebuilds mAllFilePath from the root.
                            if (4 != data.length) {
                                mAllFilePath.clear();
                                mShowFilePaths.clear();
                                mFilterFilePath.clear();
                            }
                            handleRespondFileData(mRoot, data);
                        }

                        @Override
                        public void onRespond(int iCommand, int iRespondCode) {
                            super.onRespond(iCommand, iRespondCode);
                            onFileListFinish();
                            if (11 == iCommand) {
                                mAllFileNameOK = false;
                            }
                        }
                    });
                }
            }, 500);
        } else if (mRecordDone) {
            //list all items under REC folder
            mRecordDone = false;
            JL_BluetoothRcspDeviceMusic.JL_DevicePath recFolder = null;
            for (JL_BluetoothRcspDeviceMusic.JL_DevicePath file : mAllFilePath) {
                // The recording folder is matched by its full path string.
                if (file.getPathString().equals("ROOT/JL_REC/")) {
                    recFolder = file.copy();
                    break;
                }
            }

            // Without that folder the root is re-read so the newly created folder is picked up;
            // because paths already listed are skipped, the existing list is kept.
            if (recFolder == null) {
                mFolderRequestCount += 1;
                mRoot = mJLBluetoothRcsp.getDeviceRootPath(0);
                mJLBluetoothRcsp.getDirFiles(mRoot, 0,false, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(byte[] data) {
                        super.onRespond(data);
                        handleRespondFileData(mRoot, data);
                    }

                    // 请求结束的时候响应
                    @Override
                    public void onRespond(int iCommand, int iRespondCode) {
                        super.onRespond(iCommand,iRespondCode);
                        onFileListFinish();
                        if (11 == iCommand) {
                            mAllFileNameOK = false;
                        }
                    }
                });
            } else {
                final JL_BluetoothRcspDeviceMusic.JL_DevicePath recDir = recFolder.copy();
                // Requests only entries after the ones already listed, e.g. 3 known recordings
                // gives start index 4.
                int existFileCount = getSubFiles(recDir).size() + 1;
                recDir.setStartIndex(existFileCount);
                mFolderRequestCount += 1;
                mJLBluetoothRcsp.getDirFiles(recDir, 0, false, new JL_BluetoothRcspRespond() {

                    @Override
                    public void onRespond(int iCommand, int iRespondCode) {
                        super.onRespond(iCommand, iRespondCode);
                        onFileListFinish();
                        if (11 == iCommand) {
                            mAllFileNameOK = false;
                        }
                    }

                    // Get file data
                    @Override
                    public void onRespond(byte[] data) {
                        super.onRespond(data);
                        handleRespondFileData(recDir, data);
                    }

                });
            }
        }
    }

    /**
     * Requests current and total play time; the next run is scheduled 1 s after either reply, or 1
     * s after a failed send, so at most one request is open at a time.
     */
    Runnable mPlayProcessRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsPlaying) {
                int[] seekAttrCodes = new int[]{JL_BluetoothRcsp.ATTR_CURRENT_PLAY_TIME, JL_BluetoothRcsp.ATTR_TOTAL_TIME};
                int ret = mJLBluetoothRcsp.getModeAttributeValue(seekAttrCodes, mJLBluetoothRcsp.getDeviceMusicModeIndex(), new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int iCommand, int iRespondCode) {
                        super.onRespond(iCommand, iRespondCode);
                        mHandler.postDelayed(mPlayProcessRunnable, 1000);
                    }

                    @Override
                    public void onRespond(byte[] data) {
                        super.onRespond(data);
                        mHandler.postDelayed(mPlayProcessRunnable, 1000);
                    }
                });
                if (ret != 0) {
                    mHandler.postDelayed(mPlayProcessRunnable, 1000);
                }
            }

        }
    };

    boolean mIsPlaying;
    boolean mFirst = true;
    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] data, byte[] resources) {
            boolean result = false;

            // A reply to requestDeviceIdentify for this device: bytes 2–5 are turned into an
            // eight-character hex string.
            if (data[0] == (byte) 0x95 && data[1] == mDeviceIndex) {
                final byte identInfo[] = new byte[4];
                System.arraycopy(data, 2, identInfo, 0, identInfo.length);
                String identifineStr = CHexConver.byte2HexStr(identInfo, identInfo.length);

                // An identity of eight zero characters counts as failure and is reported with a
                // toast.
                if (identifineStr.equals("00000000")) {
                    PreferencesHelper.putStringValue(getContext().getApplicationContext(), "default", "");
                    Toast.makeText(getContext(), getString(R.string.file_identification_request_failed), Toast.LENGTH_SHORT).show();

                } else {
                    String default_device_identifine_array = "";
                    if (!default_device_identifine_array.equals(identifineStr)) {
                        // Clears the list and shows it empty before the reload that
                        // updateAllFileList starts below.
                        mAllFileNameOK = false;
                        mAllFilePath.clear();
                        mShowFilePaths.clear();
                        mFilterFilePath.clear();
                        mFileListAdapter.setFileList(mAllFilePath);
                        String str = PreferencesHelper.getSharedPreferences(getContext().getApplicationContext()).getString(Constants.KEY_DEVICE_IDENTIFINES, default_device_identifine_array);
                        // Keeps the stored comma-separated identity list without repeats and with
                        // the newest last, e.g. "X,Y," with X received becomes "Y,X,".
                        if (str.contains(identifineStr)) {
                            str = str.replace(identifineStr + ",", "");
                        }
                        str = str + identifineStr + ",";
                        PreferencesHelper.putStringValue(getContext().getApplicationContext(), Constants.KEY_DEVICE_IDENTIFINES, str);
                    }
                    updateAllFileList();
                }

                result = super.onDeviceCommand(data, resources);
            } else if (data[0] != 1) {
                result = super.onDeviceCommand(data, resources);
            } else if (data[1] != mJLBluetoothRcsp.getDeviceMusicModeIndex()) {
                result = super.onDeviceCommand(data, resources);
            } else { // Receive mode value cmd
                // Play state attribute
                if (data[2] == 3) {
                    // setPlaying(true) when byte 3 is 0, which starts the time polling.
                    setPlaying(data[3] == 0);
                }
                result = super.onDeviceCommand(data, resources);
            }
            return result;
        }

        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int iClusterNumber) {
            super.onDeviceMusicCurrentFileClusterNumberCallback(iClusterNumber);
            // Keeps the highlighted row in step with what the device actually plays.
            setCurrentPlayFileClusterNumber(iClusterNumber);
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String fileName) {
            super.onDeviceMusicPlayFileNameCallback(fileName);
            mTrackName.setText(fileName);
        }

        // 当前音乐播放时间
        @Override
        public void onDeviceMusicCurrentPlayTimeCallback(int iCurrentTime) {
            super.onDeviceMusicCurrentPlayTimeCallback(iCurrentTime);
            mCurrentTime.setText(JL_Time.secToTimeString(iCurrentTime));
            // Progress is in seconds because the total-time callback sets the bar's maximum in
            // seconds.
            mPlayProcess.setProgress(iCurrentTime);

            // In favourite mode, under 2 seconds left moves on to the next favourite, e.g. total
            // 180 and current 179 gives 1 < 2; a maximum of 0 (total not yet known) never
            // triggers.
            if (mPlayLove && mPlayProcess.getMax()>0 && mPlayProcess.getMax()-iCurrentTime<2){
                final JL_BluetoothRcspDeviceMusic.JL_DevicePath filePath = getNextLoveFilePath(mFileListAdapter.getPlayFileCluster());
                if (filePath != null) {
                    final int ret = mJLBluetoothRcsp.deviceMusicPlayFile(filePath, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int iCommand, int iRespondCode) {
                            super.onRespond(iCommand, iRespondCode);
                            if (iCommand == 0) {
                                mFileListAdapter.setPlayFileCluster(filePath.getFileItem().getCusterIndex());
                            }
                        }
                    });
                    if (ret==0) {
                        mFileListAdapter.setPlayFileCluster(filePath.getFileItem().getCusterIndex());
                    }
                }
            }
        }

        // 当前音乐总时长（秒）
        @Override
        public void onDeviceMusicTotalTimeCallback(int iTotalTime) {
            super.onDeviceMusicTotalTimeCallback(iTotalTime);
            mTotalTime.setText(JL_Time.secToTimeString(iTotalTime));
            // Sets the bar range so setProgress with seconds maps onto the whole track.
            mPlayProcess.setMax(iTotalTime);
        }
    };
}
