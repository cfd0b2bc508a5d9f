/*
 * Shows the player's tracks as RecyclerView rows, each with a heart icon for its love flag, and
 * marks one track as current by matching its id. Callers supply the list through the constructor
 * or setMusicInfoList, and setSelectedMusic records the current id and redraws every row. Clicking
 * a row reports it to the item listener and then makes it current. Clicking its icon flips the
 * love flag on the shared Music object, redraws that row and reports the new state to the love
 * listener.
 */
package com.jieli.frahm.framework;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.frahm.R;

import java.util.List;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.MusicHolder>{

    private Context mContext;
    /**
     * Kept by reference, not copied, so getMusicInfoList returns the same list the rows are drawn
     * from, and love toggles change the objects in it.
     */
    private List<JL_MediaPlayer.Music> musicInfoList;
    /**
     * Compared with each track's getId() when binding. It starts at 0, so a track whose id is 0
     * shows as current until another is selected.
     */
    private long selectMusicId;
    private OnItemClickListener onItemClickListener;
    private OnLoveSelectListener onLoveSelectListener;

    public long getSelectMusicId() {
        return selectMusicId;
    }

    public List<JL_MediaPlayer.Music> getMusicInfoList() {
        return musicInfoList;
    }


    public void setOnLoveSelectListener(OnLoveSelectListener onLoveSelectListener) {
        this.onLoveSelectListener = onLoveSelectListener;
    }

    /**
     * Rebinds every row, since the whole list may have changed. A null list makes getItemCount
     * throw.
     */
    public void setMusicInfoList(List<JL_MediaPlayer.Music> musics) {
        this.musicInfoList = musics;
        notifyDataSetChanged();
    }

    public interface OnItemClickListener {
        void onItemClick(JL_MediaPlayer.Music music, int position);

    }

    public interface OnLoveSelectListener {
        void onSelected(JL_MediaPlayer.Music music);

        void onUnelected(JL_MediaPlayer.Music music);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    /**
     * The music must be non-null because its id is read at once. A full rebind is needed so the
     * previously current row goes back to white text on a transparent background.
     */
    public void setSelectedMusic(JL_MediaPlayer.Music music) {
        selectMusicId = music.getId();
        notifyDataSetChanged();
    }

    public MusicAdapter(Context context, List<JL_MediaPlayer.Music> musics) {
        this.mContext = context;
        this.musicInfoList = musics;
    }

    @Override
    public MusicHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_music, parent ,false);
        return new MusicHolder(view);
    }

    @Override
    public void onBindViewHolder(final MusicHolder holder, final int position) {
        final JL_MediaPlayer.Music music = musicInfoList.get(position);

        // The plain heart is set first and replaced below for the current row. For example, a
        // loved current track ends with ic_current_love_song.
        if (music.isLove()) {
            holder.img.setImageResource(R.drawable.ic_love_selected);
        } else {
            holder.img.setImageResource(R.drawable.ic_love_unselected);
        }

        // Only the current row calls setSelected(true) on its title, which lets the TextView show
        // its selected state.
        if (music.getId() == selectMusicId) {

            holder.title.setTextColor(Color.BLACK);
            holder.itemView.setBackgroundColor(Color.WHITE);
            holder.title.setSelected(true);

            if (music.isLove()) {
                holder.img.setImageResource(R.drawable.ic_current_love_song);
            } else {
                holder.img.setImageResource(R.drawable.ic_current_song);
            }

        } else {
            holder.title.setTextColor(Color.WHITE);
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override public void onClick(View v) {

                // Without an item listener a row click does nothing, and the current track does
                // not change either.
                if (null != onItemClickListener) {

                    onItemClickListener.onItemClick(musicInfoList.get(position), position);
                    holder.title.setTextColor(Color.BLACK);
                    holder.itemView.setBackgroundColor(Color.WHITE);
                    holder.title.setSelected(false);

                    // The listener is told first, and the full rebind from setSelectedMusic then
                    // redraws this row as current with its title selected again.
                    setSelectedMusic(musicInfoList.get(position));
                }
            }
        });

        holder.img.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The flag is changed on the Music object itself, so it stays set when the row is
                // rebound or the list is read back.
                music.setLove(!music.isLove());
                // The row is rebound to its new icon before the love listener hears of the change.
                notifyItemChanged(position);

                if (null != onLoveSelectListener) {
                    if (music.isLove()) {
                        onLoveSelectListener.onSelected(music);
                    } else {
                        onLoveSelectListener.onUnelected(music);
                    }
                }
            }
        });

        holder.title.setText(musicInfoList.get(position).getMusicTitle());
    }

    @Override
    public int getItemCount() {
        return musicInfoList.size();
    }

    /**
     * Looks up the state icon and title views once per inflated item_music row, so binding does
     * not search the view tree again.
     */
    static class MusicHolder extends RecyclerView.ViewHolder {

        private ImageView img;
        private TextView title;

        public MusicHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.music_state_iv);
            title = (TextView) itemView.findViewById(R.id.tv_music_name);
        }
    }
}
