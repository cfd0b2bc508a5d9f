/*
 * Lists nearby devices found by scanning and drives a staged connection to the one the user taps,
 * opening MainActivity once an HFP or A2DP profile connects. A tap calls connectToDevice;
 * onConnection then resolves the BRE address and either connects its profiles at once if already
 * paired or pairs it first, onBondStatus starts service discovery after bonding,
 * onDeviceUuidsDiscovery connects the profiles, and onHfpStatus or onA2dpStatus finishes.
 * mCurrentDevice and mBreDevice are the shared state each callback checks to ignore events from
 * other devices, and most stage failures disconnect mCurrentDevice. Scanning runs between onResume
 * and onPause, while the callback stays registered from onCreate to onDestroy.
 */
package com.jieli.frahm;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.audio.base.JL_DataSetting;
import com.jieli.audio.base.JL_Window;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.frahm.framework.DeviceListAdapter;
import com.jieli.frahm.framework.MyPopupWindow;
import com.jieli.frahm.utils.AppUtils;
import com.jieli.frahm.utils.Dbug;

public class BluetoothDeviceActivity extends AppCompatActivity {

    private static String tag = BluetoothDeviceActivity.class.getSimpleName();
    JL_BluetoothRcsp mJLBluetoothRcsp;
    ListView mDeviceListView;
    DeviceListAdapter mDeviceListAdapter;
    TextView mBTStateSearch;
    Handler mHandler = new Handler();
    /**
     * The device the user asked to connect to. onConnection drops events for any other device, and
     * startMainActivity only navigates when this is set; otherwise it disconnects instead.
     */
    BluetoothDevice mCurrentDevice;
    /**
     * Remote device built from the BRE address of mCurrentDevice in onConnection. Bond, UUID, HFP
     * and A2DP events are acted on only when they match it.
     */
    BluetoothDevice mBreDevice;
    /**
     * When true, the adapter row shows a status string for each connection stage and failed
     * connect calls toast the numeric code; when false those labels are skipped and the toast
     * shows the device_connecting string.
     */
    private boolean mShowConnectProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth_device);
        // Set before any showConfirmation call below; those popups are anchored on
        // mDeviceListView.
        MyPopupWindow.setContext(this);
        JL_Window.setWindowBackgroundFull(this);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());
        mJLBluetoothRcsp.setLogStatus(0);

        mDeviceListView = findViewById(R.id.device_list);
        mDeviceListAdapter = new DeviceListAdapter(this);
        mDeviceListView.setAdapter(mDeviceListAdapter);
        mDeviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final BluetoothDevice device = (BluetoothDevice) mDeviceListAdapter.getItem(position);
                BluetoothDevice current = mJLBluetoothRcsp.getConnectedDevice();
                // Tapping the row of the device already connected skips connecting.
                // startMainActivity then opens MainActivity only if mCurrentDevice is set, for
                // example after an earlier tap in this activity; otherwise it disconnects that
                // device.
                if (JL_BluetoothRcsp.deviceEquals(device, current)) {
                    startMainActivity();
                } else if (current != null) {
                    mCurrentDevice = null;
                    mJLBluetoothRcsp.disconnectFromDevice(current);
                    mDeviceListAdapter.setCurrentDevice(null, null);
                    // Waits 2000 ms after disconnecting the current device before connecting to
                    // the new one. mCurrentDevice is cleared first, so the old device's disconnect
                    // is not taken for a failed connection; it points at the new device once the
                    // runnable runs.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mCurrentDevice = device;
                            int ret = mJLBluetoothRcsp.connectToDevice(device);
                            // A nonzero return is an immediate failure, so no onConnection event
                            // is expected and the row label is left unchanged.
                            if (ret != 0) {
                                //连接错误代码
                                if (mShowConnectProgress) {
                                    Toast.makeText(getApplicationContext(), "error:" + ret, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.device_connecting, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                //提示当前设备正在连接
                                mDeviceListAdapter.setCurrentDevice(device, R.string.device_connecting);
                                // Restarts the retry count that onConnection compares against 5
                                // for this new attempt.
                                tryCount = 0;
                            }
                        }
                    }, 2000);

                } else {
                    // 没有设备被连接，正常的连接流程
                    mCurrentDevice = device;
                    // mCurrentDevice is already set at this point, so onConnection events for this
                    // device pass its filter.
                    int ret = mJLBluetoothRcsp.connectToDevice(device);
                    if (ret != 0) {
                        //连接错误代码
                        if (mShowConnectProgress) {
                            Toast.makeText(getApplicationContext(), "error:" + ret, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), R.string.device_connecting, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        //提示当前设备正在连接
                        mDeviceListAdapter.setCurrentDevice(device, R.string.device_connecting);
                        // Same reset as in the delayed path, so each tap gets the full set of
                        // retries.
                        tryCount = 0;
                    }
                }
            }
        });

        // Long press only disconnects, and only when the pressed row is the connected device.
        // mCurrentDevice is cleared first so onConnection's filter no longer points at this device
        // and its disconnect is not retried.
        mDeviceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                final BluetoothDevice device = (BluetoothDevice) mDeviceListAdapter.getItem(position);
                BluetoothDevice current = mJLBluetoothRcsp.getConnectedDevice();
                if (JL_BluetoothRcsp.deviceEquals(device, current)) {
                    mCurrentDevice = null;
                    mJLBluetoothRcsp.disconnectFromDevice(device);
                }
                // Returning true consumes the long press, so the item click handler does not also
                // run for it.
                return true;
            }
        });

        ImageView search = (ImageView) findViewById(R.id.bt_fresh);
        mJLBluetoothRcsp.setScanType(0);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh button toggles: it stops a running scan, or else rebuilds the list
                // with the connected device first and starts a new scan.
                if (mJLBluetoothRcsp.isScanning()) {
                    mJLBluetoothRcsp.stopScan();
                } else {
                    mDeviceListAdapter.clear();
                    mDeviceListAdapter.add(mJLBluetoothRcsp.getConnectedDevice());
                    if (mShowConnectProgress) {
                        mDeviceListAdapter.setCurrentDevice(mJLBluetoothRcsp.getConnectedDevice(), R.string.device_connected);
                    }
                    mJLBluetoothRcsp.startScan();
                }
            }
        });
        mBTStateSearch = (TextView) findViewById(R.id.bt_state_search);
        // Hidden until onDiscoveryStatus reports that a scan has started.
        mBTStateSearch.setVisibility(View.GONE);
        // Registered once here and removed in onDestroy, so connection callbacks keep arriving
        // while the activity is paused; only scanning stops in onPause.
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetothRcspCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume rebuilds the list, dropping results from before the pause, then restarts the
        // scan that onPause stopped.
        mDeviceListAdapter.clear();
        mDeviceListAdapter.add(mJLBluetoothRcsp.getConnectedDevice());
        if (mShowConnectProgress) {
            mDeviceListAdapter.setCurrentDevice(mJLBluetoothRcsp.getConnectedDevice(), R.string.device_connected);
        }
        mJLBluetoothRcsp.startScan();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mJLBluetoothRcsp.stopScan();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(tag, "------------onDestory-----------------");
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetothRcspCallback);
        // Removes the pending delayed connect posted by the item click handler, so it cannot
        // connect a device after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Counts consecutive failed connection attempts; reset when a connection from the list starts.
     */
    int tryCount;

    JL_BluetoothRcspCallback mJLBluetothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Also drops the disconnect event of a device replaced in the tap handler, since
            // mCurrentDevice was cleared or moved before it arrives.
            if (!JL_BluetoothRcsp.deviceEquals(mCurrentDevice, device)) {
                return;
            }
            switch (status) {
                // Status 0 starts the BRE stage. If the BRE device is already paired its profiles
                // are connected straight away; otherwise pairing starts and the chain continues in
                // onBondStatus.
                case 0: {
                    //连接回调
                    if (mShowConnectProgress) {
                        mDeviceListAdapter.setCurrentDevice(device, R.string.device_ble_connected);
                    }
                    String breAddress = AppUtils.getBreAddress(mJLBluetoothRcsp, device);
                    // Stored before pairing or connecting, because onBondStatus,
                    // onDeviceUuidsDiscovery, onHfpStatus and onA2dpStatus all match their device
                    // against it.
                    mBreDevice = mJLBluetoothRcsp.getRemoteDevice(breAddress);
                    if (mJLBluetoothRcsp.isPaired(mBreDevice)) {
                        int ret = mJLBluetoothRcsp.connectByBreProfiles(breAddress);
                        if (ret != 0) {
                            //连接错误代码
                            if (mShowConnectProgress) {
                                mDeviceListAdapter.setCurrentDevice(device, R.string.device_bre_connect_failed);
                            }
                            Log.e(tag, "-----------------BRE 连接失败-------------- " + ret);
                            // A failed BRE step disconnects the device chosen in the list, not the
                            // BRE device.
                            mJLBluetoothRcsp.disconnectFromDevice(device);
                        }
                    } else {
                        int ret = mJLBluetoothRcsp.pair(mBreDevice);
                        if (ret != 0) {
                            //错误代码
                            if (mShowConnectProgress) {
                                mDeviceListAdapter.setCurrentDevice(device, R.string.device_pair_failed);
                            }
                            Log.e(tag, "-----------------BRE 配对失败-------------- " + ret);
                            mJLBluetoothRcsp.disconnectFromDevice(device);
                        }
                    }
                }
                break;
                case 1:
                // Statuses 1 and 2 share the retry path. With tryCount reset to 0 on tap, failures
                // one to four raise it to 1..4 and reconnect; the fifth raises it to 5 and gives
                // up, so five failed attempts in all.
                case 2: {
                    //重试连接
                    tryCount++;
                    if (tryCount < 5) {
                        // Cleared so bond and profile events left over from the previous attempt
                        // are ignored until onConnection sets it again.
                        mBreDevice = null;
                        int ret = mJLBluetoothRcsp.connectToDevice(device);
                        if (ret != 0) {
                            MyPopupWindow.showConfirmation(mDeviceListView, R.string.device_connect_failed);
                        }
                    } else {
                        // tryCount is not reset here, so it stays at 5 and any later failure
                        // status for this device comes straight back to this branch until the next
                        // tap resets it.
                        mDeviceListAdapter.setCurrentDevice(null, null);
                        //连续失败5次，解除配对
                        mJLBluetoothRcsp.unPair(AppUtils.getBreAddress(mJLBluetoothRcsp, device));
                        MyPopupWindow.showConfirmation(mDeviceListView, R.string.device_connect_failed);
                    }
                }
                break;
            }
        }


        @Override
        public void onDiscoveryStatus(boolean bBle, boolean bStart) {
            super.onDiscoveryStatus(bBle, bStart);
            // The search label simply follows scan start and stop; bBle is not consulted.
            if (bStart) {
                mBTStateSearch.setVisibility(View.VISIBLE);
            } else {
                mBTStateSearch.setVisibility(View.GONE);
            }
        }

        @Override
        public void onBleDataBlockChanged(BluetoothDevice device, int block, int status) {
            super.onBleDataBlockChanged(device, block, status);
            Dbug.e("onBleDataBlockChanged", "block=" + block + "\tstatus" + status);
        }

        @Override
        public void onDiscovery(BluetoothDevice device, byte[] scanRecord) {
            super.onDiscovery(device, scanRecord);
            if (null != mDeviceListAdapter) {
                mDeviceListAdapter.add(device);
            }
        }

        @Override
        public void onBleConnection(BluetoothDevice device, int status) {
            super.onBleConnection(device, status);
            //蓝牙连接状态
            Log.e(tag, "--------------------onBleConnection------------------" + status);
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            super.onBondStatus(device, status);
            // Bond events only matter for the BRE device being paired in the current attempt.
            if (!JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                return;
            }
            if (BluetoothDevice.BOND_BONDED == status) {
                //配对成功
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_paired);
                }
                // Service discovery runs after bonding; its result arrives in
                // onDeviceUuidsDiscovery, which connects the profiles.
                int ret = mJLBluetoothRcsp.startServicesDiscovery(device);
                if (ret != 0) {
                    //错误代码
                    if (mShowConnectProgress) {
                        mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_services_discover_failed);
                    }
                    Log.e("onBondStatus", "--------------------BRE 服务发现失败------------------" + ret);
                    // Failures are handled on mCurrentDevice, the device picked in the list,
                    // rather than on the bonded BRE device.
                    mJLBluetoothRcsp.disconnectFromDevice(mCurrentDevice);
                }
            } else if (BluetoothDevice.BOND_NONE == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_unpaired);
                }
                //配对取消
                Log.e("onBondStatus", "--------------------BRE 已取消配对------------------");
                // Bond state returning to none ends the attempt by dropping the list device's
                // connection.
                mJLBluetoothRcsp.disconnectFromDevice(mCurrentDevice);

            } else if (BluetoothDevice.BOND_BONDING == status) {
                //正在配对
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_pairing);
                }
            }
        }

        @Override
        public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
            super.onDeviceUuidsDiscovery(device, uuids);
            // Only UUIDs for the current BRE device continue the chain. On failure the label and
            // log are updated, but the connection is left up.
            if (JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                int ret = mJLBluetoothRcsp.connectByBreProfiles(device);
                if (ret != 0) {
                    //错误代码
                    if (mShowConnectProgress) {
                        mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_bre_connect_failed);
                    }
                    Log.e(tag, "-----------------onDeviceUuidsDiscovery--------------failed ret=" + ret);
                }
            }
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int status) {
            super.onHfpStatus(device, status);
            if (!JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                return;
            }
            // HFP connected ends the chain; startMainActivity saves mCurrentDevice and leaves this
            // screen.
            if (BluetoothHeadset.STATE_CONNECTED == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_hfp_connected);
                }
                //连接成功
                startMainActivity();
            } else if (BluetoothHeadset.STATE_CONNECTING == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_hfp_connecting);
                }
                //正在连接
            } else if (BluetoothHeadset.STATE_DISCONNECTED == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_hfp_disconnected);
                }
                //已断开连接
                Log.e("onBondStatus", "--------------------HFP 已断开连接------------------");
                // Losing HFP drops the list device's connection as well.
                mJLBluetoothRcsp.disconnectFromDevice(mCurrentDevice);
            }
        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int status) {
            super.onA2dpStatus(device, status);
            // A2DP events are ignored for devices that have HFP, so HFP-capable devices finish
            // only through onHfpStatus and A2DP-only devices finish here. The BluetoothHeadset
            // constants are the shared BluetoothProfile connection states, so they also match A2DP
            // states.
            if (!JL_BluetoothRcsp.deviceEquals(mBreDevice, device) || mJLBluetoothRcsp.deviceHasHfp(device)) {
                return;
            }
            if (BluetoothHeadset.STATE_CONNECTED == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_a2dp_connected);
                }
                //连接成功
                startMainActivity();
            } else if (BluetoothHeadset.STATE_CONNECTING == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_a2dp_connecting);
                }
                //正在连接
            } else if (BluetoothHeadset.STATE_DISCONNECTED == status) {
                if (mShowConnectProgress) {
                    mDeviceListAdapter.setCurrentDevice(mCurrentDevice, R.string.device_a2dp_disconnected);
                }
                //已断开连接
                Log.e("onBondStatus", "--------------------A2DP 已断开连接------------------");
                mJLBluetoothRcsp.disconnectFromDevice(mCurrentDevice);
            }
        }

    };

    private void startMainActivity() {
        // Reached when the connected device was tapped or a profile connected without a connection
        // started here; the device is disconnected rather than opening MainActivity.
        if (mCurrentDevice == null) {
            Log.e(tag, "-----------------startMainActivity-------------- ");
            mJLBluetoothRcsp.disconnectFromDevice(mJLBluetoothRcsp.getConnectedDevice());
        } else {
            // Saves the address of the device picked in the list, not the BRE device's address.
            JL_DataSetting.saveLastConnectedDevice(BluetoothDeviceActivity.this, mCurrentDevice.getAddress());
            Intent intent = new Intent();
            intent.setClass(BluetoothDeviceActivity.this, MainActivity.class);
            startActivity(intent);
            // Finished so that going back from MainActivity does not return to this list.
            this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back does not close the activity; it asks for confirmation first, and returning true
            // below stops the default back handling.
            MyPopupWindow.showConfirmation(mDeviceListView, R.string.quit_asking, R.string.quit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BluetoothDevice device = mJLBluetoothRcsp.getConnectedDevice();
                    if (device != null) {
                        mJLBluetoothRcsp.disconnectFromDevice(device);
                        // On quit the connected device is disconnected and its BRE address
                        // unpaired, then System.exit ends the whole process.
                        mJLBluetoothRcsp.unPair(AppUtils.getBreAddress(mJLBluetoothRcsp, device));
                    }
                    System.exit(0);
                }
            }, R.string.cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyPopupWindow.dismiss();
                }
            });
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
