/*
 * Lists the entries of a Bluetooth RCSP device's music folders, both files and subfolders, through
 * BaseQuickAdapter, starting from an empty list. The row whose file item's getCusterIndex() equals
 * currentCluster is drawn as current: black text on a white background with a current-song icon.
 * Every other row gets white text on a transparent background and a heart showing its love flag.
 * setCurrentCluster changes that index and redraws all rows. The state icon is registered as a
 * child-click view, so its clicks reach whichever child-click listener is set on this adapter.
 */
package com.jieli.frahm.framework;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;
import com.jieli.frahm.R;

import java.util.ArrayList;

public class RcMusicMusicAdapter extends BaseQuickAdapter<JL_BluetoothRcspDeviceMusic.JL_DevicePath, BaseViewHolder> {

    private JL_BluetoothRcspDeviceMusic.JL_DevicePath selectedPath = null;
    /**
     * Starts at -1. A row counts as current only when its getCusterIndex() equals this value.
     */
    private int currentCluster = -1;

    public RcMusicMusicAdapter() {
        super(R.layout.item_music, new ArrayList<JL_BluetoothRcspDeviceMusic.JL_DevicePath>());
    }

    public void setCurrentCluster(int cluster) {
        currentCluster = cluster;
        notifyDataSetChanged();
    }

    public int getCurrentCluster() {
        return currentCluster;

    }

    @Override
    protected void convert(BaseViewHolder helper, JL_BluetoothRcspDeviceMusic.JL_DevicePath item) {

        if (null == helper || null == item) {
            return;
        }

        // The state icon is set for every entry but shown only when isRegFile() is true, so
        // folders never show a heart.
        helper.setVisible(R.id.music_state_iv, item.isRegFile());


        if (currentCluster == item.getFileItem().getCusterIndex()) {

            if (item.getFileItem().isLove()) {
                helper.setImageResource(R.id.music_state_iv, R.drawable.ic_current_love_song);
            } else {
                helper.setImageResource(R.id.music_state_iv, R.drawable.ic_current_song);
            }

        } else {

            if (item.getFileItem().isLove()) {
                helper.setImageResource(R.id.music_state_iv, R.drawable.ic_love_selected);
            } else {
                helper.setImageResource(R.id.music_state_iv, R.drawable.ic_love_unselected);
            }

        }


        // The type icon reads isRegFile() from the file item, while the visibility above reads it
        // from the path entry itself.
        helper.setImageResource(R.id.iv_music_icon, item.getFileItem().isRegFile() ? R.drawable.music_file : R.drawable.folder);
        helper.setText(R.id.tv_music_name, item.getFileNameString());
        helper.addOnClickListener(R.id.music_state_iv);
        helper.getView(R.id.tv_music_name).setSelected(currentCluster == item.getFileItem().getCusterIndex());
        helper.setTextColor(R.id.tv_music_name, currentCluster == item.getFileItem().getCusterIndex() ? Color.BLACK : Color.WHITE);
        // mContext comes from BaseQuickAdapter. The colour is a framework resource picked by the
        // same cluster match as the text colour above.
        helper.itemView.setBackgroundColor(mContext.getResources().getColor(currentCluster == item.getFileItem().getCusterIndex() ? android.R.color.white : android.R.color.transparent));

    }


}
