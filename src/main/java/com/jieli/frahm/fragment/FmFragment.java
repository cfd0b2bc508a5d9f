/*
 * Shows the radio frequency, a stored channel list and recording and scanning indicators, driven
 * by pushes from the device through JL_BluetoothRcsp. The callback writes frequency, current
 * channel and channel list into the views and ChannelListAdapter, and reads raw device commands to
 * toggle the two indicators. Tapping a list row selects that channel and a long press removes it.
 * The callback is registered in onCreateView and onResume and unregistered in onPause; onResume
 * requests the radio mode's attributes only when registration returns true.
 */
package com.jieli.frahm.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.frahm.R;
import com.jieli.frahm.framework.ChannelListAdapter;

public class FmFragment extends Fragment {

    JL_BluetoothRcsp mJLBluetoothRcsp;

    /**
     * Frequency as reported by the device, in tenths of the displayed unit.
     */
    int mCurrentFreq;
    float mFreqValue;
    boolean mbRecording;

    TextView mFreq;
    TextView mRecording;
    TextView mScanning;

    ListView mChannelList;

    ChannelListAdapter mChannelListAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fm, container, false);

        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());

        mFreq = (TextView) view.findViewById(R.id.fm_freq);
        // Restores the last known frequency when the view is recreated; it reads 0.0 before any
        // report.
        mFreq.setText( String.valueOf(mFreqValue) );

        mChannelList = (ListView) view.findViewById(R.id.channel_list);
        // The adapter is kept across view recreation so the channel list and current channel
        // survive.
        if (null == mChannelListAdapter) {
            mChannelListAdapter = new ChannelListAdapter(getActivity().getApplicationContext());
        }
        mChannelList.setAdapter(mChannelListAdapter);

        // channels are numbered from 1 on the device
        mChannelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mJLBluetoothRcsp.radioSelectChannel(position + 1, null);
            }
        });

        mChannelList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                mJLBluetoothRcsp.radioRemoveChannel(position + 1, null);
                // Returning true consumes the long press, so the row's click handler does not also
                // select the removed channel.
                return true;
            }
        });

        mRecording = (TextView) view.findViewById(R.id.recording);
        mRecording.setVisibility(View.INVISIBLE);

        mScanning = (TextView) view.findViewById(R.id.scanning);
        mScanning.setVisibility(View.INVISIBLE);

        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback)) {
            mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getRadioModeIndex(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
    }

    /**
     * Stores the recording flag and shows the label only while it is true.
     */
    public void setRecording( boolean recording ) {
        mbRecording = recording;
        if (mbRecording) {
            mRecording.setVisibility(View.VISIBLE);
        } else {
            mRecording.setVisibility(View.INVISIBLE);
        }
    }

    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public boolean onDeviceCommand(byte[] rsp, byte[] data) {

            // radio mode status: 0x04 is recording state, 0x02 is scan state
            if ( 0x01 == rsp[0] && rsp[1] == mJLBluetoothRcsp.getRadioModeIndex() ) {
                if (rsp[2] == 0x04) {
                    // The recording label is shown when the state byte is 0x00 and hidden for any
                    // other value.
                    setRecording( 0x00 == rsp[3] );
                } else if (rsp[2] == 0x02) {
                    // The scanning label is visible only for state 0x03 and hidden otherwise.
                    if ( 0x03 == rsp[3] ) {
                        mScanning.setVisibility(View.VISIBLE);
                    } else {
                        mScanning.setVisibility(View.INVISIBLE);
                    }
                }
            }
            // Delegates so the base callback's return value is kept for every command, handled or
            // not.
            return super.onDeviceCommand(rsp, data);
        }

        @Override
        public void onCurrentChannelCallback(int iCurrentChannel) {
            super.onCurrentChannelCallback(iCurrentChannel);
            // The adapter receives the channel number as sent by the device, which counts from 1.
            mChannelListAdapter.setCurrentChannel(iCurrentChannel);
        }

        @Override
        public void onCurrentFreqCallback(int iCurrentFreq) {
            super.onCurrentFreqCallback(iCurrentFreq);
            mCurrentFreq = iCurrentFreq;
            // Float division keeps the decimal: a report of 1017 displays 101.7.
            mFreqValue = iCurrentFreq / 10f;
            mFreq.setText( String.valueOf(mFreqValue) );
        }

        @Override
        public void onChannelListCallback(SparseIntArray channelList) {
            super.onChannelListCallback(channelList);
            mChannelListAdapter.setChannelList(channelList);
        }
    };
}
