/*
 * Splash screen that gets runtime permissions, turns Bluetooth on through the JL_BluetoothRcsp
 * instance, tries to reconnect the device whose address JL_DataSetting saved, then hands off to
 * BluetoothDeviceActivity. Once permissions are granted, enable() is called and a hand-off is
 * posted for 1500 ms later; a tap on the welcome image does the same hand-off at once. During that
 * window mJLBluetoothRcspCallback drives the reconnect: a ready adapter leads to connectToDevice,
 * connection state 0 to pairing or a profile connect, and a bond to service discovery and then a
 * profile connect. Both hand-off paths unregister the callback and disconnect the saved device
 * first.
 */
package com.jieli.frahm;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.jieli.audio.base.JL_DataSetting;
import com.jieli.audio.base.JL_Window;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.frahm.framework.MyPopupWindow;
import com.jieli.frahm.utils.AppUtils;

public class WelcomeActivity extends AppCompatActivity {
    private static final String TAG = WelcomeActivity.class.getSimpleName();
    JL_BluetoothRcsp mJLBluetoothRcsp;
    /**
     * mLastConnectedDevice stays null when no address was saved. mBreDevice is set in
     * onConnection, and the bond, UUID, HFP and A2DP callbacks compare against it.
     */
    BluetoothDevice mLastConnectedDevice, mBreDevice /*Classic Bluetooth connected device*/;
    Animation mAnimation;
    ImageView mWelcomeText;
    /**
     * Main-thread handler shared by the delayed popups and the delayed hand-off. The tap handler
     * and onDestroy both clear every pending post on it.
     */
    private Handler mHandler = new Handler();

    private String[] mPermissions = {
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Passed with the request and checked in onRequestPermissionsResult, so results for any other
     * request code are ignored.
     */
    private int mRequestCode = 7117;

    /**
     * If any one permission is missing, the whole array is requested and the answer arrives later
     * in onRequestPermissionsResult. Below Android M there is no runtime check, so success is
     * reported at once.
     */
    public void requestPermissions(String[] mPermissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : mPermissions) {
                int ret = checkSelfPermission(permission);
                if (ret != PackageManager.PERMISSION_GRANTED) {
                    // This is the framework's two-argument overload, not a recursive call to this
                    // one-argument method.
                    requestPermissions(mPermissions, mRequestCode);
                    return;
                }
            }
        }
        onPermissionStatus(0, "");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first denied entry is reported with its result code and permission name. If every
        // entry is granted, success is reported; an empty result array also falls through to
        // success.
        if (requestCode == mRequestCode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    onPermissionStatus(grantResults[i], permissions[i]);
                    return;
                }
            }
            onPermissionStatus(0, "");
        }
    }

    /**
     * A nonzero ret shows an exit popup anchored to mWelcomeText, so that view must already be
     * found. Zero starts the enable-and-wait path.
     */
    public void onPermissionStatus(int ret, String permission) {
        if (ret != 0) {
            MyPopupWindow.showExit(mWelcomeText, getString(R.string.no_permission), getString(R.string.quit), null);
        } else {
            Log.e(TAG, "-------------onPermissionStatus-------------" + Thread.currentThread().getName());
            mJLBluetoothRcsp.enable();
            // The 1500 ms delay gives the callback chain time to reconnect. The hand-off then runs
            // whatever the outcome of that reconnect. Unregistering before the disconnect means
            // the callback no longer reacts to the disconnect this causes.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
                    mJLBluetoothRcsp.disconnectFromDevice(mLastConnectedDevice);
                    startDeviceDiscoveryActivity();
                }
            }, 1500);
        }
    }

    /**
     * Only has effect while registered, from onCreate until a hand-off, a tap or onDestroy. It
     * chains each Bluetooth event into the next step of the reconnect.
     */
    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {

        @Override
        public void onAdapterStatus(boolean bEnabled, boolean bHasBle) {
            super.onAdapterStatus(bEnabled, bHasBle);
            // Adapter off and adapter without BLE each show an exit popup after 1000 ms instead of
            // continuing. Only an enabled adapter with BLE tries the saved device, and only when
            // one was saved.
            if (!bEnabled) {
                if (mAnimation != null) {
                    mAnimation.setAnimationListener(null);
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyPopupWindow.showExit(mWelcomeText, R.string.bt_state_off, null);
                    }
                }, 1000);
            } else if (!bHasBle) {
                if (mAnimation != null) {
                    mAnimation.setAnimationListener(null);
                }
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MyPopupWindow.showExit(mWelcomeText, R.string.bt_state_no_ble, null);
                    }
                }, 1000);
            } else {
                if (mLastConnectedDevice != null) {
                    mJLBluetoothRcsp.connectToDevice(mLastConnectedDevice);
                }
            }
        }

        @Override
        public void onConnection(BluetoothDevice device, int state) {
            super.onConnection(device, state);
            // For state 0 the address from AppUtils.getBreAddress is turned into mBreDevice. A
            // paired device gets its profiles connected directly, while an unpaired one is paired
            // first and continues in onBondStatus.
            if (state == 0) {
                String breAddress = AppUtils.getBreAddress(mJLBluetoothRcsp, device);
                mBreDevice = mJLBluetoothRcsp.getRemoteDevice(breAddress);
                int ret;
                if (mJLBluetoothRcsp.isPaired(mBreDevice)) {
                    ret = mJLBluetoothRcsp.connectByBreProfiles(breAddress);
                } else {
                    ret = mJLBluetoothRcsp.pair(mBreDevice);
                }
                // A nonzero result from pair or connectByBreProfiles drops the connection that
                // triggered this, ending the attempt.
                if (ret != 0) {
                    mJLBluetoothRcsp.disconnectFromDevice(device);
                }
            } else if (2 == state || 1 == state) {
                mJLBluetoothRcsp.disconnectFromDevice(device);
            }
        }

        @Override
        public void onBondStatus(BluetoothDevice device, int status) {
            super.onBondStatus(device, status);
            // Bond events for devices other than mBreDevice are ignored. Only BOND_BONDED moves
            // on, and the discovered UUIDs then arrive in onDeviceUuidsDiscovery.
            if (JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                if (BluetoothDevice.BOND_BONDED == status) {//paired, start discovering services
                    mJLBluetoothRcsp.startServicesDiscovery(device);
                }
            }
        }

        @Override
        public void onDeviceUuidsDiscovery(BluetoothDevice device, ParcelUuid[] uuids) {
            super.onDeviceUuidsDiscovery(device, uuids);
            if (JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                mJLBluetoothRcsp.connectByBreProfiles(device);
            }
        }

        @Override
        public void onHfpStatus(BluetoothDevice device, int status) {
            super.onHfpStatus(device, status);
            if (JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                // Only STATE_DISCONNECTED acts here. It disconnects the saved last device rather
                // than the device that reported the HFP change.
                if (BluetoothProfile.STATE_CONNECTED != status && BluetoothProfile.STATE_CONNECTING != status) {
                    if (status == BluetoothProfile.STATE_DISCONNECTED) {
                        mJLBluetoothRcsp.disconnectFromDevice(mLastConnectedDevice);
                    }
                }
            }
        }

        @Override
        public void onA2dpStatus(BluetoothDevice device, int status) {
            super.onA2dpStatus(device, status);
            if (JL_BluetoothRcsp.deviceEquals(mBreDevice, device)) {
                //Device without HFP: a disconnected A2DP ends the connection.
                if (!mJLBluetoothRcsp.deviceHasHfp(device) && BluetoothProfile.STATE_CONNECTED != status && BluetoothProfile.STATE_CONNECTING != status) {
                    if (status == BluetoothProfile.STATE_DISCONNECTED) {
                        mJLBluetoothRcsp.disconnectFromDevice(mLastConnectedDevice);
                    }
                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        JL_Window.setWindowBackgroundFull(this);
        MyPopupWindow.setContext(this);
        // Registering before requestPermissions runs lets the adapter status produced by enable()
        // reach the callback.
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getApplicationContext());
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);

        // A null or empty saved address leaves mLastConnectedDevice null, so onAdapterStatus will
        // not try to connect.
        String lastDeviceAddress = JL_DataSetting.getLastConnectedDevice(getApplicationContext());
        if (lastDeviceAddress != null && !lastDeviceAddress.isEmpty()) {
            mLastConnectedDevice = mJLBluetoothRcsp.getRemoteDevice(lastDeviceAddress);
        }
        mWelcomeText = (ImageView) findViewById(R.id.welcome_text);
        mWelcomeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAnimation != null) {
                    mAnimation.setAnimationListener(null);
                }
                // Clearing pending posts stops the delayed hand-off or a popup from running after
                // this tap has already moved on.
                mHandler.removeCallbacksAndMessages(null);
                mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
                mJLBluetoothRcsp.disconnectFromDevice(mLastConnectedDevice);
                startDeviceDiscoveryActivity();
            }
        });

        // Kept last because onPermissionStatus can run straight from here. It needs
        // mJLBluetoothRcsp and mWelcomeText to be set already.
        requestPermissions(mPermissions);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears delayed work and unregisters, so neither a popup nor the callback can touch this
        // finished activity.
        mHandler.removeCallbacksAndMessages(null);
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
    }

    private void startDeviceDiscoveryActivity() {
        Intent intent = new Intent();
        intent.setClass(this, BluetoothDeviceActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack, so Back on the next screen does not
        // return here.
        finish();
    }

    private void startMainActivity() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back opens a quit confirmation instead of closing the screen. Quit disconnects and
        // unpairs any device returned by getConnectedDevice, then ends the process. Cancel only
        // dismisses the popup.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            MyPopupWindow.showConfirmation(mWelcomeText, R.string.quit_asking, R.string.quit, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Drops the connected device and unpairs its classic address, exchanged from a
                    // BLE address as in onConnection.
                    BluetoothDevice device = mJLBluetoothRcsp.getConnectedDevice();
                    if (device != null) {
                        mJLBluetoothRcsp.disconnectFromDevice(device);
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
            // Returning true consumes Back, so the default finish does not happen while the popup
            // is shown.
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }
}
