/*
 * Shows a flattened tree of device paths as an indented list. Each file row has a love button,
 * folders show as open or closed, and the file whose cluster index matches setPlayFileCluster is
 * highlighted. getView works out each row's look from the list order alone. Taps on the love
 * button go to the registered OnLoveClickCallback.
 */
package com.jieli.frahm.framework;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;
import com.jieli.frahm.R;
import com.jieli.frahm.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class FileListAdapter extends BaseAdapter {
    Context mContext;
    int mPlayFileCluster; // 当前播放文件的簇号
    List<JL_DevicePath> mFileList = new ArrayList<>();
    /**
     * Pixel size of 10dp. Each row is indented by this amount times its level minus one.
     */
    private final int levelPadding;//每一级的缩进长度
    private OnLoveClickCallback onLoveClickCallback;

    public FileListAdapter(Context context) {
        this.mContext = context;
        levelPadding = AppUtils.dp2px(context, 10);
    }

    public void setOnLoveClickCallback(OnLoveClickCallback onLoveClickCallback) {
        this.onLoveClickCallback = onLoveClickCallback;
    }

    public void setFileList(List<JL_DevicePath> mFileList) {
        // The list is copied, so the caller's later changes to it do not reach the adapter until
        // the next setFileList call.
        this.mFileList = new ArrayList<>(mFileList);
        this.notifyDataSetChanged();
    }

    /**
     * @param playFileCluster 当前播放文件簇号
     */
    public void setPlayFileCluster(int playFileCluster) {
        this.mPlayFileCluster = playFileCluster;
        this.notifyDataSetChanged();
    }

    public int getPlayFileCluster() {
        return mPlayFileCluster;
    }

    /**
     * @return 文件列表
     */
    public List<JL_DevicePath> getFileList() {
        // Returns a copy of the list; the path objects in it are shared with the adapter.
        return new ArrayList<>(mFileList);
    }

    @Override
    public Object getItem(int position) {
        return mFileList.get(position);
    }

    @Override
    public int getCount() {
        return mFileList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view;

        if (convertView == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.layout_file_item, null);
        } else {
            view = convertView;
        }
        ImageView folderFlag = (ImageView) view.findViewById(R.id.folder_flag);
        TextView fileName = (TextView) view.findViewById(R.id.file_name);
        ImageButton loveImg = (ImageButton) view.findViewById(R.id.ibtn_select);
        final JL_DevicePath file = mFileList.get(position);
        fileName.setText(file.getFileNameString().trim());
        // Example: a level 1 row gets no indent, and a level 3 row gets twice levelPadding.
        view.setPadding(levelPadding * (file.getLevel() - 1), 0, 0, 0);
        // A new listener is set on every bind because the row may be recycled. It reads the list
        // when tapped, so it reports whatever item sits at this position at that moment.
        loveImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onLoveClickCallback != null)
                    onLoveClickCallback.onClick(mFileList.get(position).getFileItem());
            }
        });

        if (file.isRegFile()) {
            folderFlag.setImageResource(R.drawable.music_file);
            folderFlag.setVisibility(View.VISIBLE);
            //我喜欢
            loveImg.setVisibility(View.VISIBLE);
            if (file.getFileItem().isLove()) {
                loveImg.setImageResource(R.drawable.ic_love_selected);
            } else {
                loveImg.setImageResource(R.drawable.ic_love_unselected);
            }
            // The playing file is drawn as black text on white, and its icon switches to a
            // current-song icon that still shows the love state.
            if (mPlayFileCluster == file.getFileItem().getCusterIndex()) {
                fileName.setSelected(true);
                fileName.setTextColor(mContext.getResources().getColor(android.R.color.black));
                view.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                if (file.getFileItem().isLove()) {
                    loveImg.setImageResource(R.drawable.ic_current_love_song);
                } else {
                    loveImg.setImageResource(R.drawable.ic_current_song);
                }
            } else {
                fileName.setSelected(false);
                fileName.setTextColor(mContext.getResources().getColor(android.R.color.white));
                view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));

            }
        } else {
            // Folder rows reset every style a recycled file row may have left: the love button is
            // hidden, the text is unselected and white, and the background is transparent.
            loveImg.setVisibility(View.INVISIBLE);
            folderFlag.setImageResource(R.drawable.folder_closed);
            folderFlag.setVisibility(View.VISIBLE);
            fileName.setSelected(false);
            view.setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
            fileName.setTextColor(mContext.getResources().getColor(android.R.color.white));
            // A folder is drawn open when the next row is one of its children, which means the
            // next path stepped back one level has the same cluster index. The last row is never
            // drawn open.
            if (position + 1 < mFileList.size()) {
                JL_DevicePath nextfile = mFileList.get(position + 1).copy();
                nextfile.back();
                if (nextfile.getFileItem().getCusterIndex() == file.getFileItem().getCusterIndex()) {
                    folderFlag.setImageResource(R.drawable.folder_opened);
                }
            }
        }
        return view;
    }

    /**
     * Receives the file item of the tapped row. The love state itself is not changed here.
     */
    public interface OnLoveClickCallback {
        void onClick(JL_FileInfoItem fileInfoItem);
    }
}
