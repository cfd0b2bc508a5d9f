/*
 * Shows six EQ preset labels and ten band seek bars and keeps them in step with the device through
 * JL_BluetoothRcsp. The device reports the active preset as a bit mask in onCurrentEQCallback and
 * the gain lists of all presets in onEQSLCallback; these are cached in mCurrentEQ and mEQValues,
 * and updateEQSeekBar copies the selected preset's row into the bars. Moving a bar sends all ten
 * gains through setEQ, and tapping a label sends selectEQ, with the highlight changing only after
 * the device accepts. The callback is registered in onCreate and onResume and unregistered in
 * onPause, and onResume asks for the line-in mode's attributes only when registration returns
 * true.
 */
package com.jieli.frahm.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;
import com.jieli.frahm.R;
import com.jieli.frahm.framework.JL_VerticalSeekBar;
import com.jieli.frahm.utils.Dbug;

import java.util.List;

public class EqualizerFragment extends Fragment {

    private String tag = this.getClass().getSimpleName();

    JL_BluetoothRcsp mJLBluetoothRcsp;

    /**
     * Array order (pop, rock, country, jazz, classic, normal) is the bit position of each preset
     * in the device mode mask and the row index into mEQValues.
     */
    TextView[] mEqTextViews =  new TextView[6];

    private JL_VerticalSeekBar[] mEQSeekBar = new JL_VerticalSeekBar[10];

    /**
     * Device-reported mode bit mask; it starts at 0, which getEQIndex maps to index 0.
     */
    int mCurrentEQ;
    int mEQSL;
    /**
     * One int[10] of band gains per preset, indexed by getEQIndex; null until onEQSLCallback, and
     * while null updateEQSeekBar leaves the bars untouched.
     */
    List<int[]> mEQValues;

    private int mSelectedColor = 0xFFFFFFFF;
    private int mUnselectedColor = 0xFF888888;

    /**
     * Index of the highlighted preset; updateEQSeekBar reads its row and resetEq builds its mask
     * from it.
     */
    private int selectIndex;

    /**
     * Any progress change on any band resends the whole ten-band set, not just the moved band.
     */
    JL_VerticalSeekBar.onProcessChangedListener mProcessChangedListener = new JL_VerticalSeekBar.onProcessChangedListener() {
        @Override
        public void onProcessChanged(int process) {
            setEQ();
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mJLBluetoothRcsp = JL_BluetoothRcsp.instantiate(getActivity().getApplicationContext());

        mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback);

        mUnselectedColor = getResources().getColor(android.R.color.darker_gray);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_equalizer, container, false);

        mEqTextViews[0] = (TextView) view.findViewById(R.id.eq_pop);
        mEqTextViews[1] = (TextView) view.findViewById(R.id.eq_rock);
        mEqTextViews[2] = (TextView) view.findViewById(R.id.eq_country);
        mEqTextViews[3] = (TextView) view.findViewById(R.id.eq_jazz);
        mEqTextViews[4] = (TextView) view.findViewById(R.id.eq_classic);
        mEqTextViews[5] = (TextView) view.findViewById(R.id.eq_normal);

        for (TextView textView : mEqTextViews) {
            textView.setOnClickListener(mEqClickListener);
        }

        mEQSeekBar[0] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_1);
        mEQSeekBar[1] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_2);
        mEQSeekBar[2] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_3);
        mEQSeekBar[3] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_4);
        mEQSeekBar[4] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_5);
        mEQSeekBar[5] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_6);
        mEQSeekBar[6] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_7);
        mEQSeekBar[7] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_8);
        mEQSeekBar[8] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_9);
        mEQSeekBar[9] = (JL_VerticalSeekBar) view.findViewById(R.id.eq_band_10);

        for (int i = 0; i < 10; ++i) {
            mEQSeekBar[i].registerProcessChangedListener(mProcessChangedListener);
        }

        // On first creation no gain lists have arrived, so the bars keep their layout values and,
        // with mCurrentEQ at 0, the first label is highlighted.
        updateEQSeekBar();
        updateEqModeState(getEQIndex(mCurrentEQ));

        return view;
    }

    JL_BluetoothRcspCallback mJLBluetoothRcspCallback = new JL_BluetoothRcspCallback() {
        @Override
        public void onCurrentEQCallback(int iCurrent) {

            Dbug.e(tag,"----------------onCurrentEQCallback iCurrent------------" + iCurrent);

            mCurrentEQ = iCurrent;

            // selectIndex must be set before updateEQSeekBar, which reads the row at selectIndex.
            selectIndex = getEQIndex(mCurrentEQ);

            updateEQSeekBar();
            updateEqModeState(getEQIndex(mCurrentEQ));
        }

        @Override
        public void onEQSLCallback(int iEQSL, List<int[]> values) {
            mEQSL = iEQSL;
            mEQValues = values;

            updateEQSeekBar();

            Dbug.e(tag,"----------------onEQSLCallback values------------");
            StringBuilder sb = new StringBuilder();
            // Only the first six rows are logged; the seek bars were already refreshed above.
            for ( int i = 0;i < 6; ++i ) {
                for ( int j : mEQValues.get(i) ) {
                    sb.append(j + "  ");
                }
                Dbug.e(tag,sb.toString());
                sb = new StringBuilder();
            }
        }
    };

    private View.OnClickListener mEqClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            for (int i = 0; i < mEqTextViews.length; ++i) {
                if (v.getId() == mEqTextViews[i].getId()) {
                    // Copied into a final local so the anonymous respond callback can use it;
                    // tapping jazz (index 3) sends mask 0x08.
                    final int postion = i;
                    // EQ modes are selected by a one-hot bit mask
                    mJLBluetoothRcsp.selectEQ((byte) (1 << postion), new JL_BluetoothRcspRespond() {
                        @Override
                        public void onRespond(int ret, int data) {
                            if (0 == ret) {
                                // updateEqModeState runs first because it sets selectIndex, so
                                // updateEQSeekBar then loads the newly selected preset's cached
                                // gains.
                                updateEqModeState(postion);
                                updateEQSeekBar();
                            }
                        }
                    });
                }
            }
        }
    };

    int setEQ() {
        byte[] eqValues = new byte[10];
        // An int copy of the sent gains. It goes into the cache only when the device accepts them
        // and the gain lists have arrived.
        final int[] tempValue = new int[10];
        // seek bar progress is offset by 12 from the band gain
        for (int i = 0; i < 10; ++i) {
            // Example: progress 15 sends a gain of 3, progress 0 sends -12.
            eqValues[i] = (byte) (mEQSeekBar[i].getProgress() - 12);
            tempValue[i] = mEQSeekBar[i].getProgress() - 12;
        }

        // The mode sent is the device-reported mask, not selectIndex; the cast keeps its low eight
        // bits.
        mJLBluetoothRcsp.setEQ((byte) mCurrentEQ, eqValues, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int ret, int data) {
                if (0 != ret) {
                    Toast.makeText(getContext(), getString(R.string.msg_failed_to_set_eq), Toast.LENGTH_SHORT).show();
                } else if (mEQValues != null) {
                    // Caching the accepted gains lets updateEQSeekBar restore them when the user
                    // switches back to this preset.
                    mEQValues.set(getEQIndex(mCurrentEQ), tempValue);
                }
            }
        });
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mJLBluetoothRcsp.registerBluetoothCallback(mJLBluetoothRcspCallback)) {
            mJLBluetoothRcsp.getModeAttributeValue(null, mJLBluetoothRcsp.getLineInModeIndex(), null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mJLBluetoothRcsp.unregisterBluetoothCallback(mJLBluetoothRcspCallback);
    }

    private void updateEqModeState(int postion) {
        for (TextView textView : mEqTextViews) {
            textView.setTextColor(mUnselectedColor);
        }
        // getEQIndex only returns 0 to 5, so this check passes for every value it produces.
        if (postion < mEqTextViews.length) {
            mEqTextViews[postion].setTextColor(mSelectedColor);
        }

        selectIndex = postion;
    }

    void updateEQSeekBar() {
        if (null != mEQValues) {
            for (int i = 0; i < 10; ++i) {
                int iValue = mEQValues.get(selectIndex)[i];
                // Inverse of the offset in setEQ: a cached gain of -3 gives progress 9.
                mEQSeekBar[i].setProgress(iValue + 12);
            }
        }
    }

    // index of the lowest set bit among the six mode bits, 0 if none is set
    int getEQIndex(int current) {
        int i;
        for (i = 0; i < 6 ; ++i) {
            // Example: 0x0C has bits 2 and 3 set, so the loop stops at 2.
            if ( 1 == ((current >> i) & 0x01) ) {
                break;
            }
        }

        // No bit set among the lowest six, such as 0x40, leaves i at 6 and falls back to 0.
        if ( 6 <= i ) {
            i = 0;
        }
        return i;
    }

    public void resetEq() {
        // Resets the highlighted preset by its one-hot mask; no respond callback is passed, so the
        // result is not observed.
        mJLBluetoothRcsp.resetEQ((byte) ( 1 << selectIndex), null );
    }

}
