/*
 * Browses the files on one storage device of a connected Bluetooth music player, shows the playing
 * track with a progress bar that ticks locally, and lets the user search, mark favourite ("love")
 * songs and step through them. DeviceResReadManager loads folder pages. Its listener flags loved
 * entries from LoveSongManager and feeds them into RcMusicMusicAdapter. Device callbacks update
 * the highlighted cluster, the track name and the play times. A 0x95 identify reply switches the
 * love store to the inserted card and reloads the listing, and a 0x93 card change starts that
 * cycle again. loadFlag holds back search or love playback until loadAll finishes. setDeviceIndex
 * has to come before onCreate, because the root path and all command filtering use mDeviceIndex.
 */
package com.jieli.frahm.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.loadmore.LoadMoreView;
import com.jieli.audio.base.JL_Time;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.frahm.MainActivity;
import com.jieli.frahm.R;
import com.jieli.frahm.framework.CommonDecoration;
import com.jieli.frahm.framework.DeviceResReadManager;
import com.jieli.frahm.framework.MyPopupWindow;
import com.jieli.frahm.framework.RcMusicMusicAdapter;
import com.jieli.frahm.utils.CHexConver;
import com.jieli.frahm.utils.Dbug;
import com.jieli.frahm.utils.LoveSongManager;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SdUsbModifyFragment extends Fragment {
    private final static String tag = SdUsbModifyFragment.class.getSimpleName();

    /**
     * Created with the fragment, so it posts to the looper of the thread that built it. It carries
     * the one-second progress tick and the delayed retries of readMusicInfo, and onDestroyView
     * removes everything queued on it.
     */
    Handler mHandler = new Handler();
    private TextView mTrackName;
    private TextView mCurrentTime;
    private TextView mTotalTime;
    private SeekBar mPlayProcess;

    ImageView mSearchButton;
    EditText mSearchText;

    /**
     * Storage device this fragment shows. It is compared with byte 1 of 0x95 and 0x93 commands and
     * with getDeviceMusicDeviceIndex.
     */
    byte mDeviceIndex;
    JL_BluetoothRcsp mJLBluetoothRcsp;

    /**
     * Gates the progress tick. It is set from the 0x01 play-state command through setPlaying and
     * cleared in onPause, which lets the running tick end at its next run.
     */
    boolean mIsPlaying;
    /**
     * Set by setRadioRecordUpdated. The next time the fragment is shown, onHiddenChanged asks the
     * manager for the recorded file, and the flag stays set until that call reports true.
     */
    boolean mRecordDone = false;

    /**
     * While false, playNext, playPre and playCurrentLoveSong return false without sending
     * anything. Removing the last love mark clears it.
     */
    boolean mPlayLove = false;

    private DeviceResReadManager mDeviceResReadManager;
    private LoveSongManager mLoveSongManager;

    /**
     * Drawable for the background tag image, read in initMusicInfoViews, so setTagRes only shows
     * when called before onCreateView. A value of -1 leaves the image as inflated.
     */
    int tagRes = R.drawable.bg_sd_mode;

    /**
     * Seconds. Device reports overwrite currentTime, and the tick adds one to it each second in
     * between.
     */
    private int currentTime = 0;
    private int totalTime = 0;

    private RcMusicMusicAdapter mRcMusicMusicAdapter;

    private TextView tvCurrentPath;

    private InputMethodManager inputMethodManager;

    /**
     * Action to run when loadAll finishes: 1 plays the current love song, 2 opens the search box,
     * and -1 does nothing. It returns to -1 after a finish or a failure, so an action runs at most
     * once.
     */
    private int loadFlag = -1;

    /**
     * Hex key of the last accepted 4-byte card identifier. While it is empty,
     * requestDeviceIdentify sends a request. A 0x93 card change for this device empties it.
     */
    private String identify = "";

    public void setTagRes(int tagRes) {
        this.tagRes = tagRes;
    }

    public void setPlayLove(boolean playLove) {
        this.mPlayLove = playLove;
    }

    public boolean isPlayLove() {
        return mPlayLove;
    }

    public void setRadioRecordUpdated() {
        Dbug.e(tag, "---------------------setRadioRecordUpdated---------------");
        mRecordDone = true;
    }

    /**
     * Only a change from not playing to playing fetches the times through readMusicInfo; their
     * callbacks then restart the tick. For example, false then true reads once, and true then true
     * only sets the flag. Any false call stops the pending tick.
     */
    public void setPlaying(boolean play) {
        if (!play || mIsPlaying == play) {
            mIsPlaying = play;
        } else {
            // Covers calls that come before onCreate has set the field.
            if (mJLBluetoothRcsp == null) {
                mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
            }
            readMusicInfo();
            mIsPlaying = play;
        }
        if (!play) {
            mHandler.removeCallbacks(mPlayProcessRunnable);
        }
    }

    public void setDeviceIndex(byte index) {
        mDeviceIndex = index;
    }

    /**
     * Calls made before onCreateView built the adapter are dropped.
     */
    public void setCurrentPlayFileClusterNumber(int cluster) {
        if (mRcMusicMusicAdapter != null) {
            mRcMusicMusicAdapter.setCurrentCluster(cluster);
        }
    }

    /**
     * Calls made before the views exist are dropped.
     */
    public void setCurrentPlayFileName(String fileName) {
        if (mTrackName != null) {
            mTrackName.setText(fileName);
        }
    }

    private RecyclerView recyclerView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        mLoveSongManager = new LoveSongManager(getContext(), "00003626");

        // Needs mJLBluetoothRcsp and mDeviceIndex to be set already. It must run before
        // onCreateView, which reads getCurrent() from the manager it creates.
        initDeviceResReadManager();
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If the device is playing from this fragment's storage, the highlight and track name are
        // seeded from the cached state. The views exist by now because onCreateView has already
        // run.
        if (mDeviceIndex == mJLBluetoothRcsp.getDeviceMusicDeviceIndex()) {
            setCurrentPlayFileClusterNumber(mJLBluetoothRcsp.getStateInfos().cluster);
            setCurrentPlayFileName(mJLBluetoothRcsp.getStateInfos().fileNmae);
        }
    }

    /**
     * The identifier itself comes back as a 0x95 command handled in onDeviceCommand, not in
     * onRespond. Status 11 or 5 sends the request again at once, and other failures are only
     * logged.
     */
    public void requestDeviceIdentify() {
        if (mJLBluetoothRcsp == null) {
            mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(null);
        }
        // No request is sent once an identifier is known, or while the device is in some mode
        // other than music.
        if(!TextUtils.isEmpty(identify)
                || mJLBluetoothRcsp.getCurrentDeviceMode() != mJLBluetoothRcsp.getDeviceMusicModeIndex()){
            return;
        }

        // 0x95: ask the device for the identify of the storage at mDeviceIndex
        byte[] command = new byte[]{(byte) 0x95, mDeviceIndex};
        Dbug.e(tag, "requestDeviceIdentify   mDeviceIndex " + mDeviceIndex);

        mJLBluetoothRcsp.sendCommandToDevice(command, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int type) {
                super.onRespond(status, type);

                if (status == 11 || 5 == status) {
                    requestDeviceIdentify();
                } else {
                    Dbug.e(tag, "requestDeviceIdentify   err " + status);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_sd_usb_modify, container, false);
        // The search box's text watcher uses tvCurrentPath and the adapter, but it only fires on
        // edits, so setting both up after it works.
        initSearcherView(view);
        initMusicInfoViews(view);
        initRecycleView(view);

        tvCurrentPath = (TextView) view.findViewById(R.id.tv_device_path);
        // The path bar starts on the manager's current folder, which is the device root until the
        // user opens a folder.
        tvCurrentPath.setText(mDeviceResReadManager.getCurrent().getJl_devicePath().getPathString());

        tvCurrentPath.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the path bar asks the manager to step back from the current folder. The
                // new listing arrives through the load listener below.
                mDeviceResReadManager.readBack();
            }
        });

        return view;
    }

    /**
     * Builds the manager on this device's root path and routes its load events into the adapter,
     * the loading popup and the deferred loadFlag actions.
     */
    private void initDeviceResReadManager() {
        JL_DevicePath deviceRootPath = mJLBluetoothRcsp.getDeviceRootPath(mDeviceIndex);
        mDeviceResReadManager = new DeviceResReadManager(deviceRootPath);
        mDeviceResReadManager.setOnLoadStateListener(new DeviceResReadManager.OnLoadStateListener() {
            @Override
            public void onLoad(List<JL_DevicePath> list, boolean isEnd) {

                // Each loaded page is matched against the love store by cluster and file name
                // before it is shown, so the love marks survive reloads and folder changes.
                for (JL_BluetoothRcspDeviceMusic.JL_DevicePath jl_devicePath : list) {
                    if (mLoveSongManager.isLove(jl_devicePath.getFileItem().getCusterIndex(), jl_devicePath.getFileItem().getFileName())) {
                        jl_devicePath.getFileItem().setLove(true);
                        Dbug.i(tag, jl_devicePath.getFileItem().toString());
                    }
                }

                // Before onCreateView there is no adapter, and pages arriving then are not shown
                // here. initRecycleView later seeds the adapter from the manager's current folder.
                if (mRcMusicMusicAdapter != null) {
                    mRcMusicMusicAdapter.addData(list);
                    // loadMoreEnd shows the end footer and stops further requests.
                    // loadMoreComplete lets the adapter ask again when the user scrolls to the
                    // bottom.
                    if (isEnd) {
                        mRcMusicMusicAdapter.loadMoreEnd();
                    } else {
                        mRcMusicMusicAdapter.loadMoreComplete();
                    }
                }
            }

            @Override
            public void onLoadFiled(JL_DevicePath devicePath) {
                if (getActivity() != null) {
                    Toast.makeText(getContext(), getString(R.string.load_failed), Toast.LENGTH_SHORT).show();
                }
                if (mRcMusicMusicAdapter != null) {
                    mRcMusicMusicAdapter.loadMoreFail();
                }

                // Drops a pending search or play action so that it does not run after a failed
                // load.
                loadFlag = -1;

                hideLoadAllDialog();
            }

            @Override
            public void onCurrentPathChange(final JL_DevicePath current) {
                // Empties the list for the new folder and turns load-more back on, so the adapter
                // asks for the new folder's pages.
                if (mRcMusicMusicAdapter != null && getActivity() != null) {
                    List<JL_DevicePath> data = new ArrayList<>();
                    mRcMusicMusicAdapter.replaceData(data);
                    tvCurrentPath.setText(current.getPathString());
                    mRcMusicMusicAdapter.setEnableLoadMore(true);
                }
            }

            @Override
            public void onLoadAllBegin() {
                Dbug.e(tag, "--------------------------------onLoadAllBegin-------------------");

                // The popup needs the fragment's view, so it is skipped when there is no adapter
                // or activity.
                if (mRcMusicMusicAdapter != null && getActivity() != null) {
                    showLoadAllDialog();
                }
            }

            @Override
            public void onLoadAllFinish() {
                Dbug.e(tag, "--------------------------------onLoadAllFinish-------------------");
                hideLoadAllDialog();
                // Runs the action that playCurrent (1) or the search button (2) put off until the
                // whole tree was loaded.
                if (loadFlag == 1) {
                    playCurrentLoveSong();
                } else if (loadFlag == 2) {
                    mSearchText.setVisibility(View.VISIBLE);
                    mSearchText.requestFocus();
                    inputMethodManager.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
                }
                loadFlag = -1;

                if (mRcMusicMusicAdapter != null && getActivity() != null) {
                    MyPopupWindow.dismiss();
                }
            }
        });
    }

    private void initRecycleView(View view) {
        // Each row is a JL_DevicePath. Folder taps open the folder, file taps play the file, and
        // child clicks toggle the love mark.
        recyclerView = (RecyclerView) view.findViewById(R.id.rc_device_res_list);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);

        CommonDecoration commonDecoration = new CommonDecoration(getContext(), OrientationHelper.VERTICAL, Color.LTGRAY, 1);
        recyclerView.addItemDecoration(commonDecoration);

        mRcMusicMusicAdapter = new RcMusicMusicAdapter();
        mRcMusicMusicAdapter.setLoadMoreView(new LoadMoreView() {
            @Override
            public int getLayoutId() {
                return R.layout.item_load_more_view;
            }

            @Override
            protected int getLoadingViewId() {
                return R.id.pg_loading;
            }

            @Override
            protected int getLoadFailViewId() {
                return R.id.tv_load_failed;
            }

            @Override
            protected int getLoadEndViewId() {
                return R.id.tv_load_end;
            }
        });
        // The adapter starts with whatever the manager already holds for the current folder, and
        // more pages are then pulled through the load-more listener.
        mRcMusicMusicAdapter.setEnableLoadMore(mDeviceResReadManager.getCurrent().isLoadComplete(false));
        mRcMusicMusicAdapter.disableLoadMoreIfNotFullPage(recyclerView);
        mRcMusicMusicAdapter.setNewData(mDeviceResReadManager.getCurrent().toDeviceFilePathList(true, false));

        recyclerView.setAdapter(mRcMusicMusicAdapter);

        mRcMusicMusicAdapter.setOnLoadMoreListener(new BaseQuickAdapter.RequestLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                Dbug.i(tag, "---------------------------------onLoadMoreRequested------------");
                // Asks the manager for the next page, which comes back through onLoad.
                mDeviceResReadManager.loadMore();
            }
        }, recyclerView);

        mRcMusicMusicAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                JL_DevicePath devicePath = mRcMusicMusicAdapter.getItem(position);
                if (devicePath != null) {
                    Dbug.e(tag, "setOnItemClickListener\t" + devicePath.getFileNameString());

                    // Regular files are sent to the device to play. Folders are opened through
                    // readAppend, which leads to onCurrentPathChange and onLoad.
                    if (devicePath.isRegFile()) {
                        playSong(devicePath);
                    } else {
                        mDeviceResReadManager.readAppend(mRcMusicMusicAdapter.getItem(position));
                    }
                }
            }
        });

        // Toggles the love mark both in the persistent store and on the shown item. Removing the
        // mark from the last loved song also turns off love playback here and in MainActivity.
        mRcMusicMusicAdapter.setOnItemChildClickListener(new BaseQuickAdapter.OnItemChildClickListener() {
            @Override
            public void onItemChildClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                JL_DevicePath devicePath = mRcMusicMusicAdapter.getItem(position);
                JL_FileInfoItem jl_FileInfoItem = devicePath.getFileItem();
                if (jl_FileInfoItem != null) {

                    Dbug.e(tag, "setOnItemChildClickListener\t" + jl_FileInfoItem.getFileName());

                    if (jl_FileInfoItem.isLove()) {
                        mLoveSongManager.remove(jl_FileInfoItem.getCusterIndex(), jl_FileInfoItem.getFileName());
                        jl_FileInfoItem.setLove(false);
                        // hasLoveSong only sees entries loaded so far, so a loved song in a folder
                        // that has not been loaded counts as absent.
                        if (!hasLoveSong()) {
                            mPlayLove = false;
                            ((MainActivity) getActivity()).setLovePlayState(false);
                        }
                    } else {
                        mLoveSongManager.save(jl_FileInfoItem.getCusterIndex(), jl_FileInfoItem.getFileName());
                        jl_FileInfoItem.setLove(true);
                    }
                    mRcMusicMusicAdapter.notifyItemChanged(position);
                }
            }
        });
    }

    private void initSearcherView(View view) {
        mSearchText = (EditText) view.findViewById(R.id.search_text);
        mSearchText.setSelected(true);

        mSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit filters the list again, and clearing the box restores the normal
                // folder listing.
                showSearchResult(mSearchText.getText().toString());
            }
        });

        mSearchButton = (ImageView) view.findViewById(R.id.search);
        // The button never takes focus away from the search box.
        mSearchButton.setFocusable(false);
        mSearchButton.setFocusableInTouchMode(false);
        mSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A second tap closes the search: it hides the box and the keyboard and restores
                // the folder listing.
                if (mSearchText.getVisibility() == View.VISIBLE) {
                    mSearchText.setVisibility(View.INVISIBLE);
                    inputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
                    showSearchResult("");
                } else {
                    // The search covers the whole tree. If the tree is not fully loaded, it is
                    // loaded first, and loadFlag 2 opens the box in onLoadAllFinish.
                    if (!mDeviceResReadManager.getRootRes().isLoadComplete(true)) {
                        loadFlag = 2;
                        mDeviceResReadManager.loadAll();
                    } else {
                        mSearchText.setVisibility(View.VISIBLE);
                        mSearchText.requestFocus();
                        inputMethodManager.showSoftInput(mSearchText, InputMethodManager.SHOW_FORCED);
                    }
                }
            }
        });
    }

    private void initMusicInfoViews(View view) {
        mTrackName = (TextView) view.findViewById(R.id.track_name);
        mTrackName.setSelected(true);
        mTrackName.setText("");

        mCurrentTime = (TextView) view.findViewById(R.id.current_time);

        mTotalTime = (TextView) view.findViewById(R.id.total_time);

        mPlayProcess = (SeekBar) view.findViewById(R.id.play_process);

        ImageView tagImageView = (ImageView) view.findViewById(R.id.iv_bg_tag);
        if (tagRes != -1) {
            tagImageView.setImageResource(tagRes);
        }

        // the progress bar is display-only
        mPlayProcess.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the local tick at its next run. A later play state from the device restarts it
        // through setPlaying and readMusicInfo.
        mIsPlaying = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Dbug.e(tag, "--------------------------------------onDestroyView------------------------");
        // This stops device callbacks, and a read waiting to be sent again, from updating views
        // that no longer exist.
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
        mHandler.removeCallbacksAndMessages(null);

        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(mSearchText.getWindowToken(), 0);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        Dbug.e(tag, "--------------------------------------onHiddenChanged------------------------" + hidden);
        if (mDeviceResReadManager != null) {
            if (mRecordDone && !hidden) {
                // A true result from loadRecFile clears the flag. A false result keeps it set, so
                // the load is tried again on the next show.
                mRecordDone = !mDeviceResReadManager.loadRecFile();
            }
        }
    }

    /**
     * An empty text restores the current folder listing and the path bar. Any other text hides the
     * path bar and lists every loaded file under the root whose name contains the text.
     */
    private void showSearchResult(String msg) {
        if (TextUtils.isEmpty(msg)) {
            mRcMusicMusicAdapter.replaceData(mDeviceResReadManager.getCurrent().toDeviceFilePathList(true, false));
            tvCurrentPath.setVisibility(View.VISIBLE);
        } else {
            tvCurrentPath.setVisibility(View.GONE);
            // quote makes the text match literally, and CASE_INSENSITIVE ignores case. For
            // example, "a(b" matches "xA(Bz.mp3", and its bracket is not treated as a regex group.
            Pattern pattern = Pattern.compile(Pattern.quote(msg), Pattern.CASE_INSENSITIVE);
            List<JL_DevicePath> wantedFiles = new ArrayList<>();
            List<JL_DevicePath> devicePathList = mDeviceResReadManager.getRootRes().toDeviceFilePathList(false, true);
            for (JL_DevicePath devicePath : devicePathList) {
                Matcher matcher = pattern.matcher(devicePath.getFileNameString());
                if (matcher.find()) {
                    // The matches go in as copies, not the tree's own entries.
                    JL_DevicePath wantedFile = devicePath.copy();
                    wantedFiles.add(wantedFile);
                }
            }
            mRcMusicMusicAdapter.replaceData(wantedFiles);
        }
    }

    /**
     * Each run adds one second, shows it against totalTime and schedules itself again a second
     * later. For example, with currentTime at 59 the text shows 60 and the bar moves to 60 of
     * totalTime. The chain stops once mIsPlaying is false.
     */
    Runnable mPlayProcessRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsPlaying) {
                mCurrentTime.setText(JL_Time.secToTimeString(++currentTime));
                mPlayProcess.setProgress(currentTime);
                mTotalTime.setText(JL_Time.secToTimeString(totalTime));
                mHandler.postDelayed(mPlayProcessRunnable, 1 * 1000);
                mPlayProcess.setMax(totalTime);
            }
        }
    };

    private void startCountDown() {
        // Removing the pending tick first keeps a single tick chain. Without this, each time
        // report from the device would add another chain, and the clock would count faster.
        mHandler.removeCallbacks(mPlayProcessRunnable);
        mHandler.postDelayed(mPlayProcessRunnable, 1 * 1000);
    }

    /**
     * Registered in onCreate and removed in onDestroyView. It turns device commands and
     * music-state reports into view updates.
     */
    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public boolean onDeviceCommand(byte[] cmd, byte[] data) {

            Dbug.e(tag, " receive-->" + CHexConver.byte2HexStr(cmd, cmd.length));

            // Identify reply for this fragment's device. Bytes 2 to 5 hold the identifier.
            if ((cmd[0] == (byte) 0x95) && (cmd[1] == mDeviceIndex)) {
                Dbug.e(tag, "--------------handlerIdentifineReceiver-------------\t" + mDeviceIndex);
                handlerIdentifineReceiver(cmd);
            } else if ((cmd[0] == 0x01) && (cmd[1] == mJLBluetoothRcsp.getDeviceMusicModeIndex()) && (cmd[2] == 0x03)) {
                setPlaying(cmd[3] == 0x00);
            } else if ((cmd[0] & 0xff) == 0x93){
                // 0x93: card state changed
                Dbug.e(tag, "---------------------------------卡状态变化-----------------"+cmd[1]);

                // A card change on this device forgets the identifier, empties the list and asks
                // again. The reload itself waits for the new identify reply.
                if(mDeviceIndex == (cmd[1] & 0xff)){
                    identify = "";

                    if (mRcMusicMusicAdapter != null) {
                        mRcMusicMusicAdapter.setNewData(new ArrayList<JL_DevicePath>());
                    }

                    requestDeviceIdentify();
                }
            }

            // The result of the superclass handler is passed on unchanged.
            return super.onDeviceCommand(cmd, data);
        }

        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int cluster) {
            super.onDeviceMusicCurrentFileClusterNumberCallback(cluster);
            setCurrentPlayFileClusterNumber(cluster);
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String fileName) {
            super.onDeviceMusicPlayFileNameCallback(fileName);
            mTrackName.setText(fileName);
        }

        @Override
        public void onDeviceMusicCurrentPlayTimeCallback(int times) {
            super.onDeviceMusicCurrentPlayTimeCallback(times);
            // The device's time replaces the local count and restarts the tick from it.
            currentTime = times;
            startCountDown();
        }

        @Override
        public void onDeviceMusicTotalTimeCallback(int times) {
            super.onDeviceMusicTotalTimeCallback(times);
            totalTime = times;
            startCountDown();
        }
    };

    private void readMusicInfo() {
        // Requests the current play time and the total time of music mode. The values arrive
        // through the two time callbacks, and each of them restarts the tick.
        int ret = mJLBluetoothRcsp.getModeAttributeValue(new int[]{JL_BluetoothRcsp.ATTR_CURRENT_PLAY_TIME, JL_BluetoothRcsp.ATTR_TOTAL_TIME}, mJLBluetoothRcsp.getDeviceMusicModeIndex(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int type) {
                super.onRespond(status, type);


                // Any status other than 0 re-issues the read; a non-zero return from the send
                // tries again a second later. These retries have no limit.
                switch (status) {
                    case 5:
                        readMusicInfo();
                        break;
                    case 0:

                        break;
                    default:
                        readMusicInfo();
                        break;

                }
            }
        });

        if (ret != 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    readMusicInfo();
                }
            }, 1 * 1000);
        }
    }

    /**
     * Expects at least six bytes: the command, the device index and four identifier bytes. A
     * shorter reply makes arraycopy throw.
     */
    private void handlerIdentifineReceiver(byte[] bytes) {
        byte[] identifyBytes = new byte[4];
        System.arraycopy(bytes, 2, identifyBytes, 0, identifyBytes.length);
        String identifyKey = CHexConver.byte2HexStr(identifyBytes, identifyBytes.length);
        Dbug.e(tag, "--------------handlerIdentifineReceiver-------------" + identifyKey);
        // Switches the love store to this card, so the love marks belong to the card that is
        // inserted now.
        boolean result = mLoveSongManager.updateIdentify(identifyKey, mDeviceIndex);
        // The listing is cleared and reloaded only when the love-song store accepts this
        // identifier. Otherwise identify stays empty, so a later request asks the device again.
        // A repeated answer (requests sent before the first answer came) leaves the reload alone.
        if(result && !identifyKey.equals(identify)){
            identify = identifyKey;
            // Drops every cached listing and starts again from the first page of the root.
            mDeviceResReadManager.clean();
            mDeviceResReadManager.loadMore();
        }
    }



    /**
     * Scans every loaded entry under the root and stops at the first loved one.
     */
    public boolean hasLoveSong() {
        List<JL_DevicePath> devicePaths = mDeviceResReadManager.getRootRes().toDeviceFilePathList(false, true);
        for (JL_DevicePath jl_devicePath : devicePaths) {
            if (jl_devicePath.getFileItem().isLove()) {
                Dbug.i(tag, "-----------------------hasLoveSong true-------------------");
                return true;
            }
        }

        Dbug.i(tag, "-----------------------hasLoveSong false-------------------");

        return false;
    }

    /**
     * One pass remembers the first loved entry. Once the entry at the current cluster has been
     * seen, it plays the next loved entry after it. If none follows, or the current cluster is not
     * listed, it wraps to the first loved entry. For example, with loved files A and C and current
     * B, C plays, while current C wraps to A. If nothing is loved, playSong(null) returns false.
     */
    public boolean playNext() {
        boolean result = false;
        Dbug.i(tag, "-----------------------playNext-------------------" + mPlayLove);
        if (!mPlayLove) return result;

        boolean isNext = false;
        JL_DevicePath newbiePath = null;
        List<JL_DevicePath> devicePaths = mDeviceResReadManager.getRootRes().toDeviceFilePathList(false, true);
        for (JL_DevicePath jl_devicePath : devicePaths) {
            if (newbiePath == null && jl_devicePath.getFileItem().isLove()) {
                newbiePath = jl_devicePath;
            }
            if (jl_devicePath.getFileItem().getCusterIndex() == mRcMusicMusicAdapter.getCurrentCluster()) {
                isNext = true;
            } else {
                if (jl_devicePath.getFileItem().isLove() && isNext) {
                    result = playSong(jl_devicePath);
                    break;
                }
            }
        }
        if (!result) {
            result = playSong(newbiePath);
        }

        return result;
    }


    /**
     * newbiePath trails as the last loved entry before the current one. Reaching the current
     * cluster plays it. If the current song is the first loved entry or is not listed, the second
     * loop picks the last loved entry, which wraps around. For example, with loved A and C,
     * current C plays A and current A wraps to C.
     */
    public boolean playPre() {
        boolean result = false;

        if (!mPlayLove) return result;

        JL_DevicePath newbiePath = null;
        JL_DevicePath lasterPath = null;
        List<JL_DevicePath> devicePaths = mDeviceResReadManager.getRootRes().toDeviceFilePathList(false, true);
        for (JL_DevicePath jl_devicePath : devicePaths) {
            if (jl_devicePath.getFileItem().getCusterIndex() == mRcMusicMusicAdapter.getCurrentCluster()) {
                if (newbiePath != null) {
                    result = playSong(newbiePath);
                    break;
                }
            }
            if (jl_devicePath.getFileItem().isLove()) {
                newbiePath = jl_devicePath;
            }

        }
        if (!result) {
            for (JL_DevicePath jl_devicePath : devicePaths) {
                if (jl_devicePath.getFileItem().isLove()) {
                    lasterPath = jl_devicePath;
                }
            }
            result = playSong(lasterPath);
        }

        return result;
    }

    /**
     * Returns false while the tree is still loading. loadFlag 1 then makes onLoadAllFinish play
     * the song.
     */
    public boolean playCurrent() {
        boolean result = false;

        if (mDeviceResReadManager.getRootRes().isLoadComplete(true)) {
            result = playCurrentLoveSong();
        } else {
            loadFlag = 1;
            mDeviceResReadManager.loadAll();
        }
        return result;
    }

    /**
     * If the current song is loved, it returns true when the song is already playing and starts it
     * otherwise. If the current song is not loved or not listed, it moves on to playNext.
     */
    private boolean playCurrentLoveSong() {
        boolean result = false;

        Dbug.i(tag, "-----------------------playNext-------------------" + mPlayLove);
        if (!mPlayLove) return result;

        List<JL_DevicePath> devicePaths = mDeviceResReadManager.getRootRes().toDeviceFilePathList(false, true);
        for (JL_DevicePath jl_devicePath : devicePaths) {
            if (mRcMusicMusicAdapter.getCurrentCluster() == jl_devicePath.getFileItem().getCusterIndex()) {
                if (jl_devicePath.getFileItem().isLove()) {
                    if (mIsPlaying) {
                        result = true;
                    } else {
                        result = playSong(jl_devicePath);
                    }
                    return result;
                }
                // Only the first entry with the current cluster is checked.
                break;
            }
        }
        return playNext();
    }


    /**
     * Returns false only for a null path. For any other path the play request is sent, and true is
     * returned whatever ret is.
     */
    private boolean playSong(final JL_DevicePath filePath) {
        if (filePath == null) return false;

        Dbug.e(tag, filePath.getFileItem().toString());

        int ret = mJLBluetoothRcsp.deviceMusicPlayFile(filePath, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int type) {
                super.onRespond(status, type);
                if (status == 0) {
                    mRcMusicMusicAdapter.setCurrentCluster(filePath.getFileItem().getCusterIndex());
                }
            }
        });

        // The highlight moves at once when the send returns 0, and again when the device answers
        // with status 0.
        if (ret == 0) {
            mRcMusicMusicAdapter.setCurrentCluster(filePath.getFileItem().getCusterIndex());
        }
        return true;
    }

    private void showLoadAllDialog() {
        // MyPopupWindow is used through static calls, so any earlier popup is dismissed before the
        // progress popup is shown.
        MyPopupWindow.dismiss();
        MyPopupWindow.showProcess(getView(), getString(R.string.msg_load_data));
    }

    private void hideLoadAllDialog() {
        MyPopupWindow.dismiss();
    }
}
