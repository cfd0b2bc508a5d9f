/*
 * Runs the main control screen for a device connected over Bluetooth through a JL_BluetoothRcsp
 * link, with a JL_MediaPlayer for the Bluetooth (phone) mode. Clicks go through onClick, which
 * ignores them while power is off, to helpers that build byte commands and send them with
 * sendCommandToDevice. Device reports come back through mJLBluetoothRcspCallback, which updates
 * shared fields such as mPowerSwitchState, mIsPlaying, mMusicDeviceIndex and mDeviceModeList, and
 * calls updateModeListViews to swap the visible mode fragment. Startup is a chain: the power query
 * reply triggers the light query, and the light reply triggers startJLBluetoothRcsp, which turns
 * on periodic inquiry. Mode tabs map to device mode indexes only after onDeviceModeListCallback
 * has filled mDeviceModeList.
 */
package com.jieli.frahm;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.base.JL_DataSetting;
import com.jieli.audio.base.JL_Window;
import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.frahm.fragment.AuxFragment;
import com.jieli.frahm.fragment.BluetoothFragment;
import com.jieli.frahm.fragment.EqualizerFragment;
import com.jieli.frahm.fragment.FmFragment;
import com.jieli.frahm.fragment.SdUsbModifyFragment;
import com.jieli.frahm.framework.MyPopupWindow;
import com.jieli.frahm.utils.CHexConver;
import com.jieli.frahm.utils.AppUtils;
import com.jieli.frahm.utils.Constants;
import com.jieli.frahm.utils.Dbug;
import com.jieli.frahm.utils.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Created while the activity is built on the main thread, so runnables posted here run on the
     * UI thread; used for delayed counter resets, delayed disconnect and process exit.
     */
    Handler mHandler = new Handler();
    /**
     * Set only by the exit confirmation in showExit; once true, the next onConnection event ends
     * the process instead of showing the disconnected popup.
     */
    private boolean mDisconnectFromBack = false;
    private TextView mBTmode;
    private TextView mUSBmode;
    private TextView mSDmode;
    private TextView mFMmode;
    private TextView mAUXmode;
    //eq
    private int mEQList;
    private ImageView mEqControl;
    private ImageView mEqBack;
    private ImageView mEqReset;
    /**
     * Written by onCurrentEQCallback only while no user volume change is pending (mFromUser == 0).
     */
    private int mCurrentEq;
    private FrameLayout mEqContainer;
    private View mEqControlContainer;
    private View mPlayControlContainer;
    //playMode
    private int mPlayModeIndex;
    /**
     * Mode names as reported by the device; a name's position is the mode index used in 0x84
     * commands and matched against data[1] in reports. Empty until onDeviceModeListCallback
     * replaces it, so indexOf lookups in setMode give -1 before that.
     */
    private List<String> mDeviceModeList = new ArrayList<>();
    /**
     * Storage index for SD; starts at 1 but is overwritten by any reported storage index that is
     * not the USB one.
     */
    private int mSdMusicDeviceIndex = 1;
    /**
     * Storage index for USB; never reassigned, so any report of 2 selects the USB tab.
     */
    private int mUsbMusicDeviceIndex = 2;
    private TextView mSaveChannel;
    private ImageView mRadioRecord;
    private TextView mScanChannel;
    private TextView mStopScanChannel;
    private JL_BluetoothRcsp mJLBluetoothRcsp;
    private SeekBar mVoiceSeekBar;
    /**
     * Count of user volume changes still in flight; while above zero, device volume and EQ reports
     * do not overwrite the seek bar or mCurrentEq. Incremented per drag step or button press,
     * decremented 1500 ms after a reply or at once on a failed send, and forced to 0 after a drag
     * ends and in onResume.
     */
    private int mFromUser;
    /**
     * Level remembered by voiceMute when muting, sent back on the next unmute; 0 until the first
     * mute.
     */
    private int mMuteVoice;
    private ImageView mPlayMode;
    private ImageView mPlayPrev;
    private ImageView mPlayOrPause;
    /**
     * Latest FM frequency from onCurrentFreqCallback, saved to a channel by the save button.
     */
    private int mCurrentFreq;
    /**
     * AUX play state; toggled on a successful line-in reply and also set from line-in reports.
     */
    private boolean mbLineInPlaying;
    private ImageView mPlayNext;
    /**
     * View id of the selected mode tab, 0 until updateModeListViews first switches fragments;
     * decides which command play, prev, next and play-mode send.
     */
    private int mActiveModeViewId;
    private LinearLayout mRadioControl;
    private ImageView mLightSwitch;
    private ImageView mPowerSwitch;
    /**
     * Both switches start as on, so the UI shows on until the device's first report arrives.
     */
    private boolean mLightSwitchState = true;
    private boolean mPowerSwitchState = true;
    private ImageView mVoiceMute;
    private ImageView mVoiceInc;
    private ImageView mVoiceDec;
    /**
     * True only until the first power report is handled; that first report starts the light query,
     * so the startup chain runs once.
     */
    private boolean mInPowerQuery = true;
    /**
     * True only until the first light report is handled; that report calls startJLBluetoothRcsp
     * once.
     */
    private boolean mInLightQuery = true;
    /**
     * Switch commands are three bytes {SWITCH_COMMAND, target, action}; reports in onDeviceCommand
     * use the same layout, with data[2] == SWITCH_ON read as on.
     */
    private byte SWITCH_COMMAND = (byte) 0x92;
    private byte SWITCH_LIGHT = 0x00;
    private byte SWITCH_POWER = 0x01;
    private byte SWITCH_OFF = 0x00;
    private byte SWITCH_ON = 0x01;
    private byte SWITCH_QUERY = 0x02;
    /**
     * All mode fragments are created once and reused; updateModeListViews adds each on first show
     * and afterwards only hides and shows them.
     */
    SdUsbModifyFragment mUsbModeFragment = new SdUsbModifyFragment();
    /**
     * Same class as the USB fragment; onCreate gives each a different storage index and tag
     * drawable.
     */
    SdUsbModifyFragment mSdcardModeFragment = new SdUsbModifyFragment();
    FmFragment mFmFragment = new FmFragment();
    BluetoothFragment mBTFragment = new BluetoothFragment();
    AuxFragment mAuxFragment = new AuxFragment();
    EqualizerFragment mEqFragment = new EqualizerFragment();
    private ImageView mLoveImageView;
    private JL_MediaPlayer jl_mediaPlayer;
    /**
     * -1 until the device reports a storage index; compared with the USB index to route file
     * names, clusters, play state and love playback, so -1 routes those to the SD fragment.
     */
    private int mMusicDeviceIndex = -1;

    private boolean mbRecording;
    private boolean mIsPlaying;
    /**
     * Position in mDeviceModeList from the last 0x84 report; 0 until then, and read by
     * handleLoveClick.
     */
    private byte mDeviceMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the layout from resizing or panning when a soft keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.activity_main);
        // Popups are anchored to views of this activity, so the context is set before any popup
        // can be shown.
        MyPopupWindow.setContext(this);
        JL_Window.setWindowBackgroundFull(this);

        // Storage indexes are given to the fragments before either is shown; the SD one may change
        // later from device reports.
        mSdcardModeFragment.setDeviceIndex((byte) mSdMusicDeviceIndex);
        mUsbModeFragment.setDeviceIndex((byte) mUsbMusicDeviceIndex);
        mSdcardModeFragment.setTagRes(R.drawable.bg_sd_mode);
        mUsbModeFragment.setTagRes(R.drawable.bg_usb_mode);

        // Uses the application context so the link object does not hold this activity.
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());

        mEqContainer = (FrameLayout) findViewById(R.id.eq_container);
        // The EQ fragment is placed in its container now but stays hidden until toEqSetting shows
        // the container.
        initEqFragment();

        mBTmode = (TextView) findViewById(R.id.mode_bt);
        mUSBmode = (TextView) findViewById(R.id.mode_usb);
        mSDmode = (TextView) findViewById(R.id.mode_sd);
        mFMmode = (TextView) findViewById(R.id.mode_fm);
        mAUXmode = (TextView) findViewById(R.id.mode_aux);

        mBTmode.setOnClickListener(this);
        mUSBmode.setOnClickListener(this);
        mSDmode.setOnClickListener(this);
        mFMmode.setOnClickListener(this);
        mAUXmode.setOnClickListener(this);

        mPlayMode = (ImageView) findViewById(R.id.play_mode);
        mPlayMode.setOnClickListener(this);
        // Play-mode button stays hidden until a mode that uses it (BT, USB or SD) is selected.
        mPlayMode.setVisibility(View.GONE);

        mSaveChannel = (TextView) findViewById(R.id.save_channel);
        mRadioRecord = (ImageView) findViewById(R.id.record);
        mScanChannel = (TextView) findViewById(R.id.search_channel);
        mStopScanChannel = (TextView) findViewById(R.id.stop_search_channel);
        mSaveChannel.setOnClickListener(this);
        mRadioRecord.setOnClickListener(this);
        mScanChannel.setOnClickListener(this);
        mStopScanChannel.setOnClickListener(this);
        mRadioControl = (LinearLayout) findViewById(R.id.radio_control);
        // Radio controls appear only when updateModeListViews selects FM.
        mRadioControl.setVisibility(View.GONE);
        mLoveImageView = (ImageView) findViewById(R.id.iv_love_chose);
        // The selected flag is the love state read by handleLoveClick; setLovePlayState keeps it
        // and the icon in step.
        mLoveImageView.setSelected(false);
        mLoveImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleLoveClick();
            }
        });

        mPlayControlContainer = findViewById(R.id.play_control);
        mEqControlContainer = findViewById(R.id.eq_control_container);
        mPlayOrPause = (ImageView) findViewById(R.id.playOrPause);
        mPlayOrPause.setOnClickListener(this);
        mPlayPrev = (ImageView) findViewById(R.id.prev);
        mPlayPrev.setOnClickListener(this);
        mPlayNext = (ImageView) findViewById(R.id.next);
        mPlayNext.setOnClickListener(this);
        mEqControl = (ImageView) findViewById(R.id.eq);
        mEqControl.setOnClickListener(this);
        mEqBack = (ImageView) findViewById(R.id.eq_back);
        mEqBack.setOnClickListener(this);
        mEqReset = (ImageView) findViewById(R.id.eq_reset);
        mEqReset.setOnClickListener(this);
        mVoiceInc = (ImageView) findViewById(R.id.voice_inc);
        mVoiceInc.setOnClickListener(this);
        mVoiceDec = (ImageView) findViewById(R.id.voice_dec);
        mVoiceDec.setOnClickListener(this);
        mVoiceMute = (ImageView) findViewById(R.id.voice_mute);
        mVoiceMute.setOnClickListener(this);
        mVoiceSeekBar = (SeekBar) findViewById(R.id.voice_seek_bar);
        mVoiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user send volume; setProgress calls from the device callbacks
                // arrive with fromUser false, so they are not sent back. Each step raises
                // mFromUser so device reports cannot pull the thumb away mid-drag.
                if (fromUser) {
                    mFromUser++;
                    mJLBluetoothRcsp.setVolume(progress, null);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The counter is cleared 1500 ms after release, so volume reports arriving in that
                // window still leave the thumb alone.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFromUser = 0;
                    }
                }, 1500);
            }
        });

        mPowerSwitch = (ImageView) findViewById(R.id.power_switch_btn);
        mPowerSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                int ret;
                // Turning off clears queued commands first, and on reply sets the inquiry interval
                // to 0 to stop polling; turning on calls setState(true) before sending and
                // restores the 500 ms interval on reply.
                if (mPowerSwitchState) {//close
                    mJLBluetoothRcsp.cleanCommandCache();
                    ret = mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_POWER, SWITCH_OFF}, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int data) {
                            super.onRespond(status, data);
                            mJLBluetoothRcsp.setDeviceInquireTimeInterval(0);
                        }
                    });
                } else {//open
                    mJLBluetoothRcsp.setState(true);
                    ret = mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_POWER, SWITCH_ON}, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int data) {
                            super.onRespond(status, data);
                            mJLBluetoothRcsp.setDeviceInquireTimeInterval(500);
                        }
                    });
                }
                // The UI flips as soon as the send returns 0, without waiting for the reply; the
                // light icon is forced to match power, so turning power off also shows the light
                // off.
                if (ret == 0) {
                    mPowerSwitchState = !mPowerSwitchState;
                    updatePowerState();
                    mLightSwitchState = mPowerSwitchState;
                    updateLightState();
                }

            }
        });
        mLightSwitch = (ImageView) findViewById(R.id.light_switch_btn);
        mLightSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                int ret;
                // The light sends the opposite of its current state; nothing is done in the reply,
                // the report in onDeviceCommand carries the state.
                if (mLightSwitchState) {
                    ret = mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_LIGHT, SWITCH_OFF}, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int data) {
                            super.onRespond(status, data);
                        }
                    });

                } else {
                    ret = mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_LIGHT, SWITCH_ON}, new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int status, int data) {
                            super.onRespond(status, data);
                        }
                    });
                }
                // As with power, the icon flips only when the send returns 0; a non-zero return
                // leaves state and icon unchanged.
                if (ret == 0) {
                    mLightSwitchState = !mLightSwitchState;
                    updateLightState();
                }
            }
        });

        // Starts the startup chain: power report, then queryLightState, then the light report,
        // then startJLBluetoothRcsp.
        mInPowerQuery = true;
        queryPowerState();
        // The callback must be registered for the query's report to reach onDeviceCommand;
        // onResume registers it again after onPause removes it.
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);
        initPlayMediaPlayer();
    }

    private void initPlayMediaPlayer() {
        jl_mediaPlayer = JL_MediaPlayer.instantiate(getApplicationContext());
        // The stored value is a PLAY_MODE ordinal written by onMusicPlayMode, with 4 as the
        // default; it must be a valid index into PLAY_MODE.values().
        int mode = PreferencesHelper.getSharedPreferences(getApplicationContext()).getInt(Constants.KEY_BT_MODE_PLAY_MODE, 4);
        jl_mediaPlayer.setPlayMode(JL_MediaPlayer.PLAY_MODE.values()[mode]);
        // Sets the play-mode icon to match the restored mode before any callback arrives.
        updateBtPlayMode(JL_MediaPlayer.PLAY_MODE.values()[mode]);
        jl_mediaPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
    }

    /**
     * Returns true without requesting anything; onMusicPlay calls it and ignores the result.
     */
    private boolean requestAudioFocus() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The 500 ms inquiry interval is set only when registerBluetoothCallback returns true.
        if (mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback)) {
            mJLBluetoothRcsp.setDeviceInquireTimeInterval(500);
        }
        // With no connected device the exit dialog is offered; isDestroyed keeps it from showing
        // on a finished activity.
        if (mJLBluetoothRcsp.getConnectedDevice() == null&&!isDestroyed()) {
            showExit();
        }
        // Clears any pending user-change count so device volume reports move the seek bar again
        // after resuming.
        mFromUser = 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling and removes the callback; onResume undoes both, so reports are not handled
        // while paused.
        mJLBluetoothRcsp.setDeviceInquireTimeInterval(0);
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "------------onDestory-----------------");
        // The player is released and nulled here, so nothing may touch jl_mediaPlayer after
        // onDestroy.
        jl_mediaPlayer.release();
        jl_mediaPlayer = null;
    }

    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // After the user confirmed exit, any connection event ends the process, posted through
            // the main-thread handler.
            if (mDisconnectFromBack) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.exit(0);
                    }
                });
            } else {
                Log.e(TAG, "----------------------onConnection-----------------" + status + "\t" + device.getName());
                // Status 2 for the last connected device's address shows the disconnected popup;
                // other statuses and devices are only logged.
                if (status == 2 && device.getAddress().equals(JL_DataSetting.getLastConnectedDevice(getApplicationContext()))) {
                    MyPopupWindow.showExit(mPlayOrPause, R.string.device_disconnected, null);
                }
            }
        }

        @Override
        public boolean onDeviceCommand(byte[] data, byte[] to) {
            if (SWITCH_COMMAND == data[0]) {//查询开灯状态，开关命令
                if (SWITCH_LIGHT == data[1]) {
                    Dbug.i(TAG, "灯光状态：" + CHexConver.byte2HexStr(data, data.length));
                    mLightSwitchState = SWITCH_ON == data[2];
                    updateLightState();
                    // The first light report starts the session commands; mInLightQuery is then
                    // cleared so later reports only update the icon.
                    if (mInLightQuery) {
                        startJLBluetoothRcsp();
                    }
                    mInLightQuery = false;
                } else if (SWITCH_POWER == data[1]) {
                    Dbug.i(TAG, "开关状态：" + CHexConver.byte2HexStr(data, data.length));
                    mPowerSwitchState = SWITCH_ON == data[2];

                    // A power-on report also shows the light as on and calls setState(true); only
                    // the first such report goes on to query the light.
                    if (mPowerSwitchState) {
                        mLightSwitchState = mPowerSwitchState;
                        mJLBluetoothRcsp.setState(true);
                        if (mInPowerQuery) {
                            queryLightState();
                        }
                    } else {
                        // An off report calls setState(false); if it is the first report, state is
                        // re-enabled and a power-on command is sent instead of querying the light.
                        mJLBluetoothRcsp.setState(false);
                        if (mInPowerQuery) {
                            mJLBluetoothRcsp.setState(true);
                            mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_POWER, SWITCH_ON}, new JL_BluetoothRcspRespond() {
                                @Override
                                public void onRespond(int status, int data) {
                                    super.onRespond(status, data);
                                }
                            });
                        }
                    }
                    // Cleared after either branch, so only the first power report drives the
                    // startup chain.
                    mInPowerQuery = false;
                    updatePowerState();
                    updateLightState();
                }
            } else if ((byte) 0x93 == data[0]) {
                Dbug.i(TAG, "SD卡插入状态：" + CHexConver.byte2HexStr(data, data.length));
                // Any reported index other than the USB index is taken as the SD index, so
                // mSdMusicDeviceIndex and the SD fragment follow the device.
                mMusicDeviceIndex = data[1];
                if (mUsbMusicDeviceIndex == mMusicDeviceIndex) {
                    updateModeListViews(R.id.mode_usb);
                } else {
                    mSdMusicDeviceIndex = mMusicDeviceIndex;
                    mSdcardModeFragment.setDeviceIndex((byte) mSdMusicDeviceIndex);
                    updateModeListViews(R.id.mode_sd);
                }
            } else {
                // data[1] indexes mDeviceModeList, so a negative index, or any index before the
                // mode list has arrived, is passed straight to super without touching the views.
                if ((byte) 0x84 == data[0]) {//模式切换
                    Dbug.i(TAG, "模式切换命令：" + CHexConver.byte2HexStr(data, data.length));
                    if (data[1] < 0 || mDeviceModeList.size() <= data[1]) {
                        return super.onDeviceCommand(data, to);
                    }
                    // Saved for handleLoveClick. The music.app case selects no tab here; the USB
                    // or SD tab is chosen by storage index reports instead.
                    mDeviceMode = data[1];
                    String mode = mDeviceModeList.get(mDeviceMode);
                    if (mode.equals("bt_case.app")) {
                        updateModeListViews(R.id.mode_bt);
                    } else if (mode.equals("radio.app")) {
                        updateModeListViews(R.id.mode_fm);
                    } else if (mode.equals("linein.app")) {
                        updateModeListViews(R.id.mode_aux);
                    } else if (mode.equals("music.app")) {

                    }
                } else if (1 == data[0]) {
                    if (data[1] == mJLBluetoothRcsp.getDeviceMusicModeIndex()) {
                        if (data[2] == 3) {
                            if (data[3] == 0) {
                                mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                                mIsPlaying = true;
                            } else if (data[3] == 1) {
                                mPlayOrPause.setImageResource(R.drawable.play_drawable);
                                mIsPlaying = false;
                            }
                            // With mMusicDeviceIndex still -1, neither storage fragment is told
                            // the play state.
                            if (mMusicDeviceIndex == mUsbMusicDeviceIndex) {
                                mUsbModeFragment.setPlaying(mIsPlaying);
                            } else if (mMusicDeviceIndex == mSdMusicDeviceIndex) {
                                mSdcardModeFragment.setPlaying(mIsPlaying);
                            }
                        }
                    } else if (data[1] == mJLBluetoothRcsp.getRadioModeIndex()) {//录音被打开
                        // Sub-command 4 on the radio index reports recording: data[3] == 0 means
                        // recording, and data[3] == 1 ends it with the storage index in data[4].
                        if (data[2] == 4) {
                            mbRecording = data[3] == 0;
                            if (!mbRecording && data[3] == 1) {
                                if (data[4] == mUsbMusicDeviceIndex) {
                                    mUsbModeFragment.setRadioRecordUpdated();
                                } else {
                                    mSdcardModeFragment.setRadioRecordUpdated();
                                }
                                mSdcardModeFragment.setRadioRecordUpdated();
                                mUsbModeFragment.setRadioRecordUpdated();
                            }
                        }
                    } else if (data[1] == mJLBluetoothRcsp.getLineInModeIndex()) {
                        // Sub-command 2 on the line-in index: data[3] == 0 is playing, anything
                        // else shows the play icon.
                        if (data[2] == 2) {
                            mbLineInPlaying = data[3] == 0;
                            if (mbLineInPlaying) {
                                mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                            } else {
                                mPlayOrPause.setImageResource(R.drawable.play_drawable);
                            }
                        }
                    } else if (data[1] == mJLBluetoothRcsp.getPhoneMusicModeIndex()) {
                        // Sub-command 2 on the phone-music index: data[3] of 2 shows pause, 3
                        // shows play, other values leave the icon.
                        if (data[2] == 2) {
                            if (data[3] == 2) {
                                mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                            } else if (data[3] == 3) {
                                mPlayOrPause.setImageResource(R.drawable.play_drawable);
                            }
                        }
                    }
                }
            }
            return super.onDeviceCommand(data, to);
        }

        @Override
        public void onMaxVolumeCallback(int iMax) {
            super.onMaxVolumeCallback(iMax);
            // The device's maximum becomes the seek bar's range, which also caps voiceInc.
            mVoiceSeekBar.setMax(iMax);
        }

        @Override
        public void onCurrentVolumeCallback(int iCurrent) {
            super.onCurrentVolumeCallback(iCurrent);
            // Device volume is shown only when no user change is pending. A non-zero level resets
            // the mute icon; a level of 0 leaves it as it is.
            if (mFromUser == 0) {
                mVoiceSeekBar.setProgress(iCurrent);
            }
            if (iCurrent != 0) {
                mVoiceMute.setImageResource(R.drawable.mute_off);
            }
        }

        @Override
        public void onCurrentEQCallback(int iCurrent) {
            super.onCurrentEQCallback(iCurrent);
            if (mFromUser == 0) {
                mCurrentEq = iCurrent;
            }
        }

        @Override
        public void onEQSLCallback(int iEQSL, List<int[]> eqValues) {
            super.onEQSLCallback(iEQSL, eqValues);
            mEQList = iEQSL;
        }

        @Override
        public void onDeviceMusicPlayModeCallback(int iPlayMode) {
            super.onDeviceMusicPlayModeCallback(iPlayMode);
            // Both the supported-modes and current-mode reports feed the same icon update.
            updateMusicPlayControl(iPlayMode);
        }

        @Override
        public void onDeviceMusicCurrentPlayModeCallback(int iCurrentPlayMode) {
            super.onDeviceMusicCurrentPlayModeCallback(iCurrentPlayMode);
            updateMusicPlayControl(iCurrentPlayMode);
        }

        @Override
        public void onCurrentFreqCallback(int iCurrentFreq) {
            super.onCurrentFreqCallback(iCurrentFreq);
            mCurrentFreq = iCurrentFreq;
        }

        @Override
        public void onDeviceMusicDeviceIndexNumCallback(int iDeviceIndex) {
            super.onDeviceMusicDeviceIndexNumCallback(iDeviceIndex);
            Dbug.e(TAG, "onDeviceMusicDeviceIndexNumCallback  iDeviceIndex=" + iDeviceIndex);
            mMusicDeviceIndex = iDeviceIndex;
            // A report equal to the USB index selects USB; any other value is adopted as the SD
            // index. Either way the chosen fragment gets play state and love state, and is asked
            // to identify its device.
            if (mUsbMusicDeviceIndex == iDeviceIndex) {
                updateModeListViews(R.id.mode_usb);
                mUsbModeFragment.setPlaying(mIsPlaying);
                setLovePlayState(mUsbModeFragment.isPlayLove());
                mUsbModeFragment.requestDeviceIdentify();
            } else {
                mSdMusicDeviceIndex = iDeviceIndex;
                mSdcardModeFragment.setDeviceIndex((byte) iDeviceIndex);
                updateModeListViews(R.id.mode_sd);
                mSdcardModeFragment.setPlaying(mIsPlaying);
                mSdcardModeFragment.requestDeviceIdentify();
                setLovePlayState(mSdcardModeFragment.isPlayLove());
            }
            // Play-mode button is hidden while love playback is selected, matching
            // setLovePlayState.
            mPlayMode.setVisibility(mLoveImageView.isSelected() ? View.INVISIBLE : View.VISIBLE);
        }

        @Override
        public void onDeviceMusicCurrentFileClusterNumberCallback(int iClusterNumber) {
            super.onDeviceMusicCurrentFileClusterNumberCallback(iClusterNumber);
            // Routed by mMusicDeviceIndex, so clusters and file names go to the SD fragment
            // whenever the index is not the USB one, including -1.
            if (mUsbMusicDeviceIndex == mMusicDeviceIndex) {
                mUsbModeFragment.setCurrentPlayFileClusterNumber(iClusterNumber);
            } else {
                mSdcardModeFragment.setCurrentPlayFileClusterNumber(iClusterNumber);
            }
        }

        @Override
        public void onDeviceMusicPlayFileNameCallback(String iFileName) {
            super.onDeviceMusicPlayFileNameCallback(iFileName);
            if (mUsbMusicDeviceIndex == mMusicDeviceIndex) {
                mUsbModeFragment.setCurrentPlayFileName(iFileName);
            } else {
                mSdcardModeFragment.setCurrentPlayFileName(iFileName);
            }
        }

        @Override
        public void onDeviceModeListCallback(List<String> modeList) {
            super.onDeviceModeListCallback(modeList);
            // A copy is kept so later changes to the caller's list do not affect it. Positions
            // become mode indexes: for {"bt_case.app", "music.app", "radio.app"} phone music is 0,
            // device music 1, radio 2, and line-in keeps its previous index.
            mDeviceModeList = new ArrayList<>(modeList);
            for (int i = 0; i < mDeviceModeList.size(); i++) {
                String mode = mDeviceModeList.get(i);
                if (mode.equals("bt_case.app")) {//蓝牙模式
                    mJLBluetoothRcsp.setPhoneMusicModeIndex((byte) i);
                } else if (mode.equals("music.app")) {//music模式
                    mJLBluetoothRcsp.setDeviceMusicModeIndex((byte) i);
                } else if (mode.equals("radio.app")) {//fm模式
                    mJLBluetoothRcsp.setRadioModeIndex((byte) i);
                } else if (mode.equals("linein.app")) {//linein模式
                    mJLBluetoothRcsp.setLineInModeIndex((byte) i);
                }
            }
        }

        @Override
        public void onCurrentChannelCallback(int iCurrentChannel) {
            super.onCurrentChannelCallback(iCurrentChannel);
            // These two reports are only logged here after super has handled them.
            Dbug.e(TAG, "onCurrentChannelCallback");
        }

        @Override
        public void onChannelListCallback(SparseIntArray iChannelList) {
            super.onChannelListCallback(iChannelList);
            Dbug.e(TAG, "onChannelListCallback size--->" + iChannelList.size());
        }
    };
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlayMode(JL_MediaPlayer.PLAY_MODE mode) {
            super.onMusicPlayMode(mode);
            // Updates the icon for the player's new mode; modes without a case, such as LOVE,
            // leave it unchanged.
            updateBtPlayMode(mode);
            // The mode (in LOVE, the one set before it) is saved as its ordinal so that
            // initPlayMediaPlayer can restore it on the next launch.
            PreferencesHelper.putIntValue(getApplicationContext(), Constants.KEY_BT_MODE_PLAY_MODE, jl_mediaPlayer.getLastMode().ordinal());
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            // Play and pause reports from the local player only switch the play button icon.
            mPlayOrPause.setImageResource(R.drawable.play_drawable);
        }

        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            requestAudioFocus();
            mPlayOrPause.setImageResource(R.drawable.pause_drawable);
        }
    };

    private void startJLBluetoothRcsp() {
        // Sends 0x80, then 0x85 from the first reply, and sets the 500 ms inquiry interval only
        // from the second reply, so polling starts after both commands have answered.
        mJLBluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x80}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int data) {
                super.onRespond(status, data);
                mJLBluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x85}, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(byte[] bytes) {
                        super.onRespond(bytes);
                        mJLBluetoothRcsp.setDeviceInquireTimeInterval(500);
                    }
                });
            }
        });
    }

    private void queryPowerState() {
        // The reply here does nothing; the power state arrives as a SWITCH_COMMAND report in
        // onDeviceCommand.
        mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_POWER, SWITCH_QUERY}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int data) {
                super.onRespond(status, data);
            }
        });
    }

    private void queryLightState() {
        // As with the power query, the light state arrives through onDeviceCommand.
        mJLBluetoothRcsp.sendCommandToDevice(new byte[]{SWITCH_COMMAND, SWITCH_LIGHT, SWITCH_QUERY}, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int data) {
                super.onRespond(status, data);
            }
        });
    }

    private void updatePowerState() {
        if (mPowerSwitchState) {
            mPowerSwitch.setImageResource(R.drawable.switch_on);
        } else {
            mPowerSwitch.setImageResource(R.drawable.switch_off);
        }
    }

    private void updateMusicPlayControl(int iPlayMode) {
        mPlayModeIndex = iPlayMode;
        // Mode codes are single bits; 1 and 2 share the all-loop icon, and any other value is
        // stored but leaves the icon unchanged.
        switch (iPlayMode) {
            case 1:
                mPlayMode.setImageResource(R.drawable.play_mode_all);
                break;
            case 2:
                mPlayMode.setImageResource(R.drawable.play_mode_all);
                break;
            case 4:
                mPlayMode.setImageResource(R.drawable.play_mode_one);
                break;
            case 8:
                mPlayMode.setImageResource(R.drawable.play_mode_random);
                break;
            case 16:
                mPlayMode.setImageResource(R.drawable.play_mode_folder);
                break;
        }
    }

    private void updateLightState() {
        if (mLightSwitchState) {
            mLightSwitch.setImageResource(R.drawable.switch_on);
        } else {
            mLightSwitch.setImageResource(R.drawable.switch_off);
        }
    }

    private void updateEqState(int iCurrent) {
        // EQ codes are single bits from 1 to 32, each with its own pressed icon; other values
        // leave the icon unchanged.
        switch (iCurrent) {
            case 1:
                mEqControl.setImageResource(R.drawable.eq_pop_pressed);
                break;
            case 2:
                mEqControl.setImageResource(R.drawable.eq_rock_pressed);
                break;
            case 4:
                mEqControl.setImageResource(R.drawable.eq_country_pressed);
                break;
            case 8:
                mEqControl.setImageResource(R.drawable.eq_jazz_pressed);
                break;
            case 16:
                mEqControl.setImageResource(R.drawable.eq_classic_pressed);
                break;
            case 32:
                mEqControl.setImageResource(R.drawable.eq_normal_pressed);
                break;
        }
    }

    private void onPlayPauseClick() {
        // FM always sends {1, radio index, 3, 1}; the icon is not touched, since the FM play
        // button shows the channel-next image.
        if (mActiveModeViewId == R.id.mode_fm) {
            mJLBluetoothRcsp.sendCommandToDevice(new byte[]{0x01, mJLBluetoothRcsp.getRadioModeIndex(), 0x03, 0x01}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                }
            });
        } else if (mActiveModeViewId == R.id.mode_aux) {
            // The current AUX state is sent as the value byte, 1 when playing and 0 when not; the
            // flag and icon flip only on a status 0 reply.
            int playing = mbLineInPlaying ? 1 : 0;
            mJLBluetoothRcsp.sendCommandToDevice(new byte[]{0x01, mJLBluetoothRcsp.getLineInModeIndex(), 0x02, (byte) playing}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                    if (status == 0) {
                        mbLineInPlaying = !mbLineInPlaying;
                        if (mbLineInPlaying) {
                            mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                        } else {
                            mPlayOrPause.setImageResource(R.drawable.play_drawable);
                        }
                    }
                }
            });
        } else if (mActiveModeViewId == R.id.mode_bt) {
            // Bluetooth mode plays or pauses the local player; its callbacks then update the icon.
            if (jl_mediaPlayer.isPlaying()) {
                jl_mediaPlayer.pause();
            } else {
                jl_mediaPlayer.play();
            }
        } else {
            byte[] command;
            // USB and SD send value 1 when playing and 0 when not. Example: mIsPlaying true gives
            // {1, music index, 3, 1}, and a status 0 reply shows the play icon. Any other tab,
            // including none selected yet, returns without sending.
            if (mIsPlaying) {
                switch (mActiveModeViewId) {
                    case R.id.mode_usb:
                    case R.id.mode_sd:
                        command = new byte[]{0x01, mJLBluetoothRcsp.getDeviceMusicModeIndex(), 0x03, 0x01};
                        break;
                    default:
                        return;
                }

            } else {
                switch (mActiveModeViewId) {
                    case R.id.mode_usb:
                    case R.id.mode_sd:
                        command = new byte[]{0x01, mJLBluetoothRcsp.getDeviceMusicModeIndex(), 0x03, 0x00};
                        break;
                    default:
                        return;
                }
            }
            mJLBluetoothRcsp.sendCommandToDevice(command, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                    // mIsPlaying itself is not changed here; a later data[0] == 1 report sets it.
                    if (status == 0) {
                        if (mIsPlaying) {
                            mPlayOrPause.setImageResource(R.drawable.play_drawable);
                        } else {
                            mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                        }
                        // The fragment is picked by the link's getDeviceMusicDeviceIndex, not by
                        // mMusicDeviceIndex.
                        if (mUsbMusicDeviceIndex == mJLBluetoothRcsp.getDeviceMusicDeviceIndex()) {
                            mUsbModeFragment.setPlaying(!mIsPlaying);
                        } else {
                            mSdcardModeFragment.setPlaying(!mIsPlaying);
                        }
                    }
                }
            });
        }
    }

    private void onPlayPrev() {
        // Bluetooth mode steps the local player and shows a toast when playPrev returns false.
        if (mActiveModeViewId == R.id.mode_bt) {
            if (!jl_mediaPlayer.playPrev()) {
                MyPopupWindow.showToastShort(R.string.play_failed);
            }
        } else {
            // Other modes clear queued commands before sending so the skip is not held behind
            // older commands.
            mJLBluetoothRcsp.cleanCommandCache();
            byte[] data;
            switch (mActiveModeViewId) {
                case R.id.mode_usb:
                    // During love playback the fragment handles the skip itself; only if playPre
                    // returns false does the device command {1, music index, 2, 0} go out.
                    if (mUsbModeFragment.isPlayLove()) {
                        if (mUsbModeFragment.playPre()) {
                            return;
                        }
                    }
                    data = new byte[]{0x01, mJLBluetoothRcsp.getDeviceMusicModeIndex(), 0x02, 0x00};
                    break;
                case R.id.mode_sd:
                    if (mSdcardModeFragment.isPlayLove()) {
                        if (mSdcardModeFragment.playPre()) {
                            return;
                        }
                    }
                    data = new byte[]{0x01, mJLBluetoothRcsp.getDeviceMusicModeIndex(), 0x02, 0x00};
                    break;
                case R.id.mode_fm:
                    // FM steps down with {1, radio index, 3, 2}; AUX and any other tab return
                    // without sending.
                    data = new byte[]{0x01, mJLBluetoothRcsp.getRadioModeIndex(), 0x03, 0x02};
                    break;
                default:
                    return;
            }
            mJLBluetoothRcsp.sendCommandToDevice(data, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                }
            });
        }
    }

    private void onPlayNext() {
        if (mActiveModeViewId == R.id.mode_bt) {
            if (!jl_mediaPlayer.playNext()) {
                MyPopupWindow.showToastShort(R.string.play_failed);
            }
        } else {
            // Mirrors onPlayPrev: love playback first, then {1, music index, 2, 1} for USB or SD,
            // and {1, radio index, 3, 3} for FM.
            mJLBluetoothRcsp.cleanCommandCache();
            byte[] data;
            switch (mActiveModeViewId) {
                case R.id.mode_usb:
                    if (mUsbModeFragment.isPlayLove()) {
                        if (mUsbModeFragment.playNext()) {
                            return;
                        }
                    }
                    data = new byte[]{0x01, mJLBluetoothRcsp.getDeviceMusicModeIndex(), 0x02, 0x01};
                    break;
                case R.id.mode_sd:
                    if (mSdcardModeFragment.isPlayLove()) {
                        if (mSdcardModeFragment.playNext()) {
                            Dbug.e(TAG, "play love");
                            return;
                        }
                    }
                    data = new byte[]{0x01, mJLBluetoothRcsp.getDeviceMusicModeIndex(), 0x02, 0x01};
                    break;
                case R.id.mode_fm:
                    data = new byte[]{0x01, mJLBluetoothRcsp.getRadioModeIndex(), 0x03, 0x03};
                    break;
                default:
                    return;
            }
            mJLBluetoothRcsp.sendCommandToDevice(data, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                }
            });
        }
    }

    private synchronized void voiceInc() {
        int progress = mVoiceSeekBar.getProgress();
        // Raises the level by one, never past the seek bar maximum, and sends it as the second
        // byte. Example: progress 7, max 15 sends {0x83, 8}. The cast keeps only the low 8 bits,
        // so levels above 127 go out as negative bytes.
        if (mVoiceSeekBar.getMax() > progress) {
            progress += 1;
            // Counted before sending so a volume report racing the reply cannot move the bar back;
            // the reply releases the count 1500 ms later.
            mFromUser++;
            int ret = mJLBluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x83, (byte) progress}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFromUser > 0) {
                                mFromUser--;
                            }
                        }
                    }, 1500);
                }
            });
            // Return 0 moves the bar at once; return 10 moves it too, and any non-zero return
            // gives back the count since no reply will release it.
            if (ret == 0) {
                mVoiceSeekBar.setProgress(progress);
            } else {
                if (10 == ret) {
                    mVoiceSeekBar.setProgress(progress);
                }
                if (mFromUser > 0) {
                    mFromUser--;
                }
            }
        }
    }

    private synchronized void voiceDec() {
        int progress = mVoiceSeekBar.getProgress();
        // Same flow as voiceInc, stepping down by one and stopping at 0.
        if (progress > 0) {
            progress -= 1;
            mFromUser++;
            int ret = mJLBluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x83, (byte) progress}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mFromUser > 0) {
                                mFromUser--;
                            }
                        }
                    }, 1500);
                }
            });
            if (ret == 0) {
                mVoiceSeekBar.setProgress(progress);
            } else {
                if (10 == ret) {
                    mVoiceSeekBar.setProgress(progress);
                }
                if (mFromUser > 0) {
                    mFromUser--;
                }
            }
        }
    }

    private void voiceMute() {
        // Muting saves the level and sends 0; unmuting sends the saved level. The seek bar is not
        // moved here, the device's volume report does that, and a non-zero report resets the mute
        // icon.
        int voice = mVoiceSeekBar.getProgress();
        if (voice != 0) {
            mMuteVoice = voice;
            mJLBluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x83, 0}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                }
            });
            mVoiceMute.setImageResource(R.drawable.mute_on);
        } else {
            mJLBluetoothRcsp.sendCommandToDevice(new byte[]{(byte) 0x83, (byte) mMuteVoice}, new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                }
            });
            mVoiceMute.setImageResource(R.drawable.mute_off);
        }
    }

    private synchronized void onEqControl() {
        // Asks the link for the next EQ preset; the result comes back through onCurrentEQCallback.
        mJLBluetoothRcsp.setNextEQ(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int data) {
                super.onRespond(status, data);
            }
        });
    }

    private synchronized void onPlayMode() {
        // Bluetooth mode cycles the local player, whose callback updates and saves the mode; SD
        // and USB cycle the device's mode; FM and AUX do nothing.
        if (mActiveModeViewId == R.id.mode_bt) {
            jl_mediaPlayer.setNextPlayMode();
        } else if (mActiveModeViewId == R.id.mode_sd || mActiveModeViewId == R.id.mode_usb) {
            Dbug.e(TAG, "setPlayMode");
            mJLBluetoothRcsp.deviceMusicSetNextPlayMode(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Every button wired to this listener is ignored while power is off; the power, light and
        // love buttons have their own listeners and still respond.
        if (!mPowerSwitchState) {
            return;
        }
        switch (v.getId()) {
            case R.id.save_channel:
                mJLBluetoothRcsp.radioSaveFreqToChannel(mCurrentFreq, null);
                break;
            case R.id.record:
                byte command;
                // Sends value 0 to start and 1 to stop recording. On status 0 the flag flips and
                // the FM fragment is told; status 5 shows busy, data 9 no device, anything else
                // record failed.
                if (!mbRecording) {
                    command = 0x00;
                } else {
                    command = 0x01;
                }
                mJLBluetoothRcsp.sendCommandToDevice(new byte[]{0x01, mJLBluetoothRcsp.getRadioModeIndex(), 0x04, command}, new JL_BluetoothRcspRespond() {
                    @Override
                    public void onRespond(int status, int data) {
                        super.onRespond(status, data);
                        if (status == 0) {
                            mbRecording = !mbRecording;
                            mFmFragment.setRecording(mbRecording);
                        } else if (5 == status) {
                            MyPopupWindow.showToastShort(R.string.err_busy);
                        } else if (9 == data) {
                            MyPopupWindow.showToastShort(R.string.err_no_device);
                        } else {
                            MyPopupWindow.showToastShort(R.string.err_record_failed);
                        }
                    }
                });
                break;
            case R.id.search_channel:
                mJLBluetoothRcsp.radioScanAll(null);
                break;
            case R.id.stop_search_channel:
                mJLBluetoothRcsp.radioStopScan(null);
                break;
            case R.id.play_mode:
                onPlayMode();
                break;
            case R.id.prev:
                onPlayPrev();
                break;
            case R.id.playOrPause:
                onPlayPauseClick();
                break;
            case R.id.next:
                onPlayNext();
                break;
            case R.id.eq:
                toEqSetting();
                break;
            case R.id.eq_reset:
                resetEq();
                break;
            case R.id.eq_back:
                exitEqSetting();
                break;
            case R.id.voice_mute:
                voiceMute();
                break;
            case R.id.voice_dec:
                voiceDec();
                break;
            case R.id.voice_inc:
                voiceInc();
                break;
            case R.id.mode_bt:
            case R.id.mode_usb:
            case R.id.mode_sd:
            case R.id.mode_fm:
            case R.id.mode_aux:
                Dbug.e(TAG, "mode  onClick");
                // Mode tabs go through setMode, which switches views only after the device
                // replies.
                setMode(v.getId());

                break;
            default:
                break;
        }
    }

    private void updateModeListViews(final int modeViewID) {
        // First resets every tab and shared control to a neutral state, then the switch turns on
        // what the chosen mode uses. An id outside the five tabs still resets the views but swaps
        // no fragment.
        int textColor = getResources().getColor(android.R.color.darker_gray);
        int textColorSelected = getResources().getColor(android.R.color.white);
        mBTmode = (TextView) findViewById(R.id.mode_bt);
        mUSBmode = (TextView) findViewById(R.id.mode_usb);
        mSDmode = (TextView) findViewById(R.id.mode_sd);
        mFMmode = (TextView) findViewById(R.id.mode_fm);
        mAUXmode = (TextView) findViewById(R.id.mode_aux);
        // modeViewID must be a TextView id, since the log casts the found view.
        Dbug.e(TAG, "mode  updateModeListViews=" + ((TextView) findViewById(modeViewID)).getText().toString());
        mBTmode.setTextColor(textColor);
        mUSBmode.setTextColor(textColor);
        mSDmode.setTextColor(textColor);
        mFMmode.setTextColor(textColor);
        mAUXmode.setTextColor(textColor);
        mRadioControl.setVisibility(View.GONE);
        mPlayMode.setVisibility(View.GONE);
        mPlayPrev.setImageResource(R.drawable.play_prev_drawable);
        mPlayNext.setImageResource(R.drawable.play_next_drawable);
        mEqControl.setVisibility(View.VISIBLE);
        mLoveImageView.setVisibility(View.GONE);

        Fragment fragment = null;
        switch (modeViewID) {
            case R.id.mode_bt:
                mPlayMode.setVisibility(View.VISIBLE);
                mPlayOrPause.setImageResource(R.drawable.play_drawable);
                mBTmode.setTextColor(textColorSelected);
                fragment = mBTFragment;
                mLoveImageView.setVisibility(View.VISIBLE);
                break;
            case R.id.mode_usb:
                mPlayMode.setVisibility(View.VISIBLE);
                if (mIsPlaying) {
                    mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                } else {
                    mPlayOrPause.setImageResource(R.drawable.play_drawable);
                }
                mUSBmode.setTextColor(textColorSelected);
                fragment = mUsbModeFragment;
                mLoveImageView.setVisibility(View.VISIBLE);
                break;
            case R.id.mode_sd:
                mPlayMode.setVisibility(View.VISIBLE);
                if (mIsPlaying) {
                    mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                } else {
                    mPlayOrPause.setImageResource(R.drawable.play_drawable);
                }
                mSDmode.setTextColor(textColorSelected);
                mLoveImageView.setVisibility(View.VISIBLE);
                fragment = mSdcardModeFragment;
                break;
            case R.id.mode_fm:
                mRadioControl.setVisibility(View.VISIBLE);
                mFMmode.setTextColor(textColorSelected);
                // In FM the play button shows the channel-next image, and onPlayPauseClick sends a
                // radio command for it.
                mPlayOrPause.setImageResource(R.drawable.fm_ch_next_drawable);
                fragment = mFmFragment;
                break;
            case R.id.mode_aux:
                mAUXmode.setTextColor(textColorSelected);
                if (mbLineInPlaying) {
                    mPlayOrPause.setImageResource(R.drawable.pause_drawable);
                } else {
                    mPlayOrPause.setImageResource(R.drawable.play_drawable);
                }
                mPlayPrev.setImageResource(R.drawable.play_prev_drawable);
                mPlayNext.setImageResource(R.drawable.play_next_drawable);
                fragment = mAuxFragment;
                break;
        }

        if (fragment != null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The outgoing fragment is found from mActiveModeViewId before it is overwritten; with
            // 0 nothing is hidden.
            switch (mActiveModeViewId) {
                case R.id.mode_bt:
                    fragmentTransaction.hide(mBTFragment);
                    break;
                case R.id.mode_usb:
                    fragmentTransaction.hide(mUsbModeFragment);
                    break;
                case R.id.mode_sd:
                    fragmentTransaction.hide(mSdcardModeFragment);
                    break;
                case R.id.mode_fm:
                    fragmentTransaction.hide(mFmFragment);
                    break;
                case R.id.mode_aux:
                    fragmentTransaction.hide(mAuxFragment);
                    break;
            }
            // Set before showing so the next call hides this fragment.
            mActiveModeViewId = modeViewID;
            if (!fragment.isAdded()) {
                // Fragments are added on first use, tagged by class name, so the USB and SD
                // fragments share the same tag.
                fragmentTransaction.add(R.id.mode_frame, fragment, fragment.getClass().getSimpleName());
            }
            fragmentTransaction.show(fragment);
            // commitNow runs the swap before returning; like any commitNow it must not run after
            // the state has been saved.
            fragmentTransaction.commitNow();
        }


    }

    private void initEqFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Uses an asynchronous commit; the EQ fragment is attached once and only its container's
        // visibility changes later.
        fragmentTransaction.replace(R.id.eq_container, mEqFragment);
        fragmentTransaction.commit();
    }

    private void setMode(final int modeViewId) {
        // Maps the tab to its mode name's position; a missing name or an empty list gives -1,
        // which becomes byte 0xFF in the command.
        int modeIndex = -1;
        switch (modeViewId) {
            case R.id.mode_bt:
                modeIndex = mDeviceModeList.indexOf("bt_case.app");
                break;
            case R.id.mode_usb:
            case R.id.mode_sd:
                modeIndex = mDeviceModeList.indexOf("music.app");
                break;
            case R.id.mode_fm:
                modeIndex = mDeviceModeList.indexOf("radio.app");
                break;
            case R.id.mode_aux:
                modeIndex = mDeviceModeList.indexOf("linein.app");
                break;
        }
        Dbug.e(TAG, "mode  setMode-->" + modeIndex);
        byte mode = (byte) modeIndex;
        // When the device is already in that mode, the same tab does nothing; another tab asks the
        // device to switch storage and, on status 0, records the chosen storage index and switches
        // views. Status 11 is silent; other statuses show a no-device popup for the tab.
        if (mJLBluetoothRcsp.getCurrentDeviceMode() == modeIndex) {
            if (modeViewId == mActiveModeViewId) return;
            mJLBluetoothRcsp.deviceMusicSetNextDevice(new JL_BluetoothRcspRespond() {
                @Override
                public void onRespond(int status, int data) {
                    super.onRespond(status, data);
                    Dbug.e(TAG, CHexConver.byteToHexString((byte) status));
                    if (status == 0) {
                        if (modeViewId == R.id.mode_usb) {
                            mJLBluetoothRcsp.setDeviceMusicDeviceIndex((byte) mUsbMusicDeviceIndex);
                        } else {
                            mJLBluetoothRcsp.setDeviceMusicDeviceIndex((byte) mSdMusicDeviceIndex);
                        }
                        updateModeListViews(modeViewId);
                    } else if (11 != status) {
                        if (modeViewId == R.id.mode_usb) {
                            MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_usb_device);
                        } else if (modeViewId == R.id.mode_sd) {
                            MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_sd_device);
                        } else {
                            MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_device);
                        }
                    }
                }

                @Override
                public void onRespond(byte[] bytes) {
                    super.onRespond(bytes);
                    Dbug.e(TAG, CHexConver.byte2HexStr(bytes, bytes.length));
                }
            });
            return;
        }

        byte[] command;
        // USB and SD append the storage index, wherever "music.app" sits in the device's mode
        // list. Example: USB selected gives {0x84, 1, 2} with the default indexes.
        if (R.id.mode_usb == modeViewId || R.id.mode_sd == modeViewId) {   //music模式
            // mMusicDeviceIndex is set before the reply arrives, so file name, cluster and love
            // routing use the chosen storage from this point.
            mMusicDeviceIndex = (R.id.mode_usb == modeViewId) ? mUsbMusicDeviceIndex : mSdMusicDeviceIndex;
            command = new byte[]{(byte) 0x84, mode, (byte) mMusicDeviceIndex};
        } else {
            command = new byte[]{(byte) 0x84, mode};
        }

        mJLBluetoothRcsp.sendCommandToDevice(command, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int data) {
                super.onRespond(status, data);
                // Status 0 switches views. Status 1 with data 32 shows the tab's no-device
                // message; status 1 otherwise shows no device for FM and busy for other tabs;
                // status 5 shows busy.
                if (status == 0) {
                    updateModeListViews(modeViewId);
                } else if (1 == status) {
                    if (32 == data) {
                        if (modeViewId == R.id.mode_usb) {
                            MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_usb_device);
                        } else if (modeViewId == R.id.mode_sd) {
                            MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_sd_device);
                        } else {
                            MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_device);
                        }
                    } else if (modeViewId == R.id.mode_fm) {
                        MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.no_device);
                    } else {
                        MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.err_busy);
                    }
                } else if (5 == status) {
                    MyPopupWindow.showConfirmation(findViewById(modeViewId), R.string.err_busy);
                }
                // Polling is set back to 500 ms after every reply, whatever its status.
                mJLBluetoothRcsp.setDeviceInquireTimeInterval(500);
            }
        });
    }

    private void exitEqSetting() {
        // Hides the EQ panel and brings back the playback controls; INVISIBLE keeps the hidden
        // row's layout space.
        mEqContainer.setVisibility(View.GONE);
        mEqControlContainer.setVisibility(View.INVISIBLE);
        mPlayControlContainer.setVisibility(View.VISIBLE);
    }

    private void toEqSetting() {
        mEqContainer.setVisibility(View.VISIBLE);
        mEqControlContainer.setVisibility(View.VISIBLE);
        mPlayControlContainer.setVisibility(View.INVISIBLE);
    }

    private void resetEq() {
        // The EQ fragment does the reset; this method only delegates.
        if (mEqFragment != null) {
            mEqFragment.resetEq();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        // While the EQ panel is open, any key closes it and is consumed. Otherwise back asks to
        // exit and other keys get default handling.
        if (mEqContainer.getVisibility() == View.VISIBLE) {
            exitEqSetting();
        } else {
            if( KeyEvent.KEYCODE_BACK == keyCode&&!isDestroyed()){
                showExit();
            }else{
                ret = super.onKeyDown(keyCode, event);
            }
        }


        return ret;
    }

    private void showExit() {
        MyPopupWindow.showConfirmation(mPlayOrPause, R.string.quit_asking, R.string.quit, new View.OnClickListener() {
            @Override
            public synchronized void onClick(View v) {
                // With a connected device, the exit flag and setState(false) come first, then the
                // disconnect and unpair run 300 ms later; the process ends in onConnection. With
                // no device the process exits at once.
                final BluetoothDevice device = mJLBluetoothRcsp.getConnectedDevice();
                if (device != null) {
                    mDisconnectFromBack = true;
                    mJLBluetoothRcsp.setState(false);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mJLBluetoothRcsp.disconnectFromDevice(device);
                            mJLBluetoothRcsp.unPair(AppUtils.getBreAddress(mJLBluetoothRcsp, device));
                        }
                    }, 300);
                } else {
                    System.exit(0);
                }
            }
        }, R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyPopupWindow.dismiss();
            }
        });
    }

    public void updateBtPlayMode(JL_MediaPlayer.PLAY_MODE mode) {
        // LOVE and other modes without a case leave the icon unchanged.
        switch (mode) {
            case ALL_RANDOM:
                mPlayMode.setImageResource(R.drawable.play_mode_random);
                break;
            case ONE_LOOP:
                mPlayMode.setImageResource(R.drawable.play_mode_one);
                break;
            case ALL_LOOP:
                mPlayMode.setImageResource(R.drawable.play_mode_all);
                break;
            case SEQUENCE:
                mPlayMode.setImageResource(R.drawable.play_mode_sequence);
                break;
            default:
                break;
        }
    }

    private void handleLoveClick() {
        // Needs the mode list; the current mode is taken from mDeviceMode, which is 0 until an
        // 0x84 report arrives.
        if (mDeviceModeList.size() < 1) {
            return;
        }
        String mode = mDeviceModeList.get(mDeviceMode);
        boolean selected = mLoveImageView.isSelected();
        // In Bluetooth mode, love is turned off, or turned on only when the Bluetooth fragment has
        // love songs, switching the player to LOVE and starting it.
        if (mode.equals("bt_case.app")) {
            if (selected) {
                selected = false;
            } else {
                if (mBTFragment.hasLoveSong()) {
                    selected = true;
                    jl_mediaPlayer.setPlayMode(JL_MediaPlayer.PLAY_MODE.LOVE);
                    jl_mediaPlayer.playLoveMusic();
                }
            }
        } else if (mode.equals("music.app")) {
            SdUsbModifyFragment fragment;
            // In music mode the storage fragment is picked by mMusicDeviceIndex, and love turns on
            // only when that fragment has love songs; other modes pass the current selection
            // through unchanged.
            if (mUsbMusicDeviceIndex == mMusicDeviceIndex) {
                fragment = mUsbModeFragment;
            } else {
                fragment = mSdcardModeFragment;
            }
            if (selected) {
                selected = false;
                fragment.setPlayLove(false);
            } else {
                if (fragment.hasLoveSong()) {
                    selected = true;
                    fragment.setPlayLove(true);
                    fragment.playCurrent();
                }
            }
        }
        setLovePlayState(selected);
    }

    public void setLovePlayState(boolean isLove) {
        // Hides the play-mode button during love playback and keeps the icon and selected flag in
        // step.
        mPlayMode.setVisibility(isLove ? View.INVISIBLE : View.VISIBLE);
        mLoveImageView.setImageResource(isLove ? R.drawable.ic_love_all_selected : R.drawable.ic_love_all_unselected);
        mLoveImageView.setSelected(isLove);
        //恢复先前
        if (mActiveModeViewId == R.id.mode_bt && !isLove) {
            // Leaving love in Bluetooth mode restores the player's mode from before LOVE, the same
            // value onMusicPlayMode saves.
            jl_mediaPlayer.setPlayMode(jl_mediaPlayer.getLastMode());
        }
    }
}
