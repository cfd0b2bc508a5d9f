/*
 * Line-in screen that shows a static layout and asks the Bluetooth library for the line-in mode's
 * attribute value each time it resumes. Its callback overrides nothing, so only registration
 * matters. Registration happens in onCreate and again in onResume, and onPause unregisters it.
 */
package com.jieli.frahm.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.frahm.R;

public class AuxFragment extends Fragment {

    JL_BluetoothRcsp mJLBluetoothRcsp;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());
        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_aux,container,false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The attribute request is sent only when this registration call returns true.
        if (mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback)) {
            mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getLineInModeIndex(), null);
        }
    }

    /**
     * An empty subclass, so every event gets the base class's handling.
     */
    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {};
    @Override
    public void onPause() {
        super.onPause();
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
    }
}
