/*
 * Feeds a ListView with channel rows from a SparseIntArray keyed by channel numbers starting at 1.
 * Each row shows its stored value divided by 10, and an icon marks the current channel. Callers
 * push data through setChannelList and setCurrentChannel, and each of these redraws the list.
 */
package com.jieli.frahm.framework;

import android.content.Context;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.frahm.R;

public class ChannelListAdapter extends BaseAdapter {
    Context mContext;
    /**
     * A value of -1 matches no row, because rows compare against position + 1, which is at least
     * 1.
     */
    int mCurrentChannel = -1;
    SparseIntArray mChannelList = new SparseIntArray();

    public ChannelListAdapter(Context context) {
        this.mContext = context;
    }

    public void setCurrentChannel(int channel) {
        this.mCurrentChannel = channel;
        notifyDataSetChanged();
    }

    /**
     * Keeps the caller's array itself, so later changes to that array appear on the next redraw.
     */
    public void setChannelList(SparseIntArray mChannelList) {
        this.mChannelList = mChannelList;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mChannelList.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions are 0-based but keys start at 1, so position 0 reads key 1. A key that is
        // absent yields 0 from SparseIntArray.
        return mChannelList.get(position + 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_channel_item, null);
        } else {
            view = convertView;
        }

        ImageView channelSate = (ImageView) view.findViewById(R.id.channel_state);
        TextView channelFreq = (TextView) view.findViewById(R.id.channel_freq);
        // Example: a stored 1015 is shown as 101.5.
        channelFreq.setText(String.valueOf(mChannelList.get(position + 1) / 10.0f));
        channelSate.setImageResource(R.drawable.folder_closed);

        if (mCurrentChannel == position + 1) {
            channelSate.setVisibility(View.VISIBLE);
        }else
            channelSate.setVisibility(View.INVISIBLE);

        return view;
    }
}
