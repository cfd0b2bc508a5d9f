/*
 * Phone-music player screen. It lists songs from JL_MediaPlayer, marks the ones LoveSongManager
 * stores under "bt_case" as loved, and gives those to the player. Typing in the search box
 * re-queries the list with the text as the filter. Player callbacks drive the view: onMusicChanged
 * fills in title, times and seek bar range, onMusicPlay starts mRunnable, which refreshes the time
 * every second, and onMusicPause stops it. onCreate must run before init, because init's
 * readLoveInfo uses mLoveSongManager.
 */
package com.jieli.frahm.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayer.Music;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.frahm.MainActivity;
import com.jieli.frahm.R;
import com.jieli.frahm.framework.MusicAdapter;
import com.jieli.frahm.framework.MusicAdapter.OnLoveSelectListener;
import com.jieli.frahm.framework.MyPopupWindow;
import com.jieli.frahm.utils.AppUtils;
import com.jieli.frahm.utils.Constants;
import com.jieli.frahm.utils.Dbug;
import com.jieli.frahm.utils.LoveSongManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙模式
 */
public class BluetoothFragment extends Fragment {

    public static final String TAG = BluetoothFragment.class.getSimpleName();

    private EditText mSearchEditText;
    private RecyclerView mMusicRecyclerView;
    private ImageView mSearchImageView;
    private TextView mTitleTextView,
            mInfoTextView,
            mCurrentTimeTextView,
            mTotalTimeTextView;
    private LinearLayoutManager mLinearLayoutManager;
    private SeekBar mPlaySeekBar;

    private JL_MediaPlayer jl_mediaPlayer;
    private MusicAdapter mMusicAdapter;
    private LoveSongManager mLoveSongManager;
    private InputMethodManager inputMethodManager;
    public static final int CURRENT_TIME_INTERVAL = 1000;
    private Handler mHandler = new Handler();
    /**
     * Reposts itself only while the player is playing, so after a pause it runs at most once more.
     * onMusicPlay restarts it.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (BluetoothFragment.this.jl_mediaPlayer != null) {
                mCurrentTimeTextView.setText(AppUtils.formatTime(jl_mediaPlayer.getPlayedTime()));
                mPlaySeekBar.setProgress(jl_mediaPlayer.getPlayedTime());
                if (BluetoothFragment.this.jl_mediaPlayer.isPlaying()) {
                    mHandler.postDelayed(mRunnable, CURRENT_TIME_INTERVAL);
                }
            }
        }
    };
    private OnLoveSelectListener onLoveSelectListener = new OnLoveSelectListener() {
        @Override
        public void onSelected(Music music) {
            // The id is cast to int for both storage and lookup, so readLoveInfo matches songs by
            // the same truncated id and title.
            mLoveSongManager.save((int) music.getId(), music.getMusicTitle());
            jl_mediaPlayer.addLoveMusic(music);
        }

        @Override
        public void onUnelected(Music music) {
            mLoveSongManager.remove((int) music.getId(), music.getMusicTitle());
            jl_mediaPlayer.reomoveLoveMusic(music);
            // hasLoveSong reads the adapter's list. After a search, that list holds only matching
            // songs, so only those are checked.
            if (!hasLoveSong()) {
                //没有喜欢的歌曲了
                ((MainActivity) getActivity()).setLovePlayState(false);
            }
        }
    };
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The field is made INVISIBLE rather than GONE, and its text is kept. A filter typed
            // earlier therefore stays applied after the box is hidden.
            if (mSearchEditText.getVisibility() == View.VISIBLE) {
                mSearchEditText.setVisibility(View.INVISIBLE);
                inputMethodManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
            } else {
                mSearchEditText.setVisibility(View.VISIBLE);
                mSearchEditText.requestFocus();
                inputMethodManager.showSoftInput(mSearchEditText, InputMethodManager.SHOW_FORCED);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener onSeekBarChangeListener =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    if (jl_mediaPlayer != null) {
                        //手动更新指定位置的进度
                        float max = seekBar.getMax();
                        // The seek bar's max is the track duration set in onMusicChanged, and the
                        // player gets a percentage. For example, progress 30000 of max 120000
                        // gives 30000 / 120000.0 * 100 = 25.
                        jl_mediaPlayer.setPlayPosition((int) (seekBar.getProgress() / max * 100));
                    }
                }
            };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String condition = s.toString();
            // Every edit re-queries the whole phone list with the current text and re-marks loved
            // songs. A non-empty text skips the trimming step in readLoveInfo.
            mMusicAdapter.setMusicInfoList(readLoveInfo(jl_mediaPlayer.getPhoneMusicList(condition)));
            mMusicAdapter.notifyDataSetChanged();
        }
    };
    private MusicAdapter.OnItemClickListener onMusicClickListener = new MusicAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(Music music, int pos) {
            if (!jl_mediaPlayer.play(music)) {
                MyPopupWindow.showToastShort(R.string.play_failed);
            }
        }
    };
    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            // Posting the tick right away updates the time display without waiting a second.
            mHandler.post(mRunnable);
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            mHandler.removeCallbacks(mRunnable);
        }

        @Override
        public void onMusicCompletion() {
            super.onMusicCompletion();
        }

        @Override
        public void onMusicChanged(Music music) {
            super.onMusicChanged(music);
            // A change can arrive before the views and adapter exist, so it is dropped until the
            // adapter is set.
            if (music == null || mMusicAdapter == null) return;
            //切歌
            mTitleTextView.setText(music.getMusicTitle());
            mInfoTextView.setText(music.getMusicAlbum());
            mCurrentTimeTextView.setText(AppUtils.formatTime(0));
            mTotalTimeTextView.setText(AppUtils.formatTime(music.getMusicDuration()));
            // The seek bar uses the track duration as its range, so the played-time values set by
            // mRunnable and this max share one scale.
            mPlaySeekBar.setMax(music.getMusicDuration());
            mMusicAdapter.setSelectedMusic(music);
        }

        @Override
        public void onMusicAllListUpdated(List<Music> allMusics) {
            super.onMusicAllListUpdated(allMusics);
            //update music list
            if (mMusicAdapter != null) {
                // The list is passed to the adapter as the library gives it, without going through
                // readLoveInfo.
                mMusicAdapter.setMusicInfoList(allMusics);
            }
        }

    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //获取输入法服务
        inputMethodManager = (InputMethodManager) getActivity().getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Built here, before onCreateView, because init's readLoveInfo needs it.
        mLoveSongManager = new LoveSongManager(getContext(),
                "bt_case");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);
        init(view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Auto-starts playback when the screen opens and nothing is playing. This relies on init
        // having created jl_mediaPlayer in onCreateView.
        if (!jl_mediaPlayer.isPlaying()) {
            //未在播放则自动播放
            jl_mediaPlayer.play();
        }
    }

    private void init(View view) {
        mTitleTextView = (TextView) view.findViewById(R.id.track_name);
        mInfoTextView = (TextView) view.findViewById(R.id.track_info);
        mPlaySeekBar = (SeekBar) view.findViewById(R.id.play_process);
        mTotalTimeTextView = (TextView) view.findViewById(R.id.total_time);
        mCurrentTimeTextView = (TextView) view.findViewById(R.id.current_time);
        mMusicRecyclerView = (RecyclerView) view.findViewById(R.id.rc_music);

        mSearchEditText = (EditText) view.findViewById(R.id.search_edittext);
        mSearchImageView = (ImageView) view.findViewById(R.id.iv_music_search);
        mSearchEditText.addTextChangedListener(textWatcher);
        mSearchImageView.setOnClickListener(searchClickListener);

        // The callback is registered here and unregistered in onDestroyView, so each created view
        // holds exactly one registration.
        jl_mediaPlayer = JL_MediaPlayer.instantiate(getContext());
        jl_mediaPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);

        mMusicRecyclerView.setHasFixedSize(true);
        mLinearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        mMusicRecyclerView.setLayoutManager(mLinearLayoutManager);

        List<Music> list = readLoveInfo(jl_mediaPlayer.getPhoneMusicList(""));
        mMusicAdapter = new MusicAdapter(getContext(), list);
        mMusicAdapter.setOnItemClickListener(onMusicClickListener);
        mMusicAdapter.setOnLoveSelectListener(onLoveSelectListener);
        mMusicRecyclerView.setAdapter(mMusicAdapter);
        mPlaySeekBar.setOnSeekBarChangeListener(onSeekBarChangeListener);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Dbug.e(TAG, "-----------------------onDestroyView-----------------");
        // Also stops the time tick and hides the keyboard, so no posted work or callback touches
        // the discarded views.
        jl_mediaPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
        mHandler.removeCallbacks(mRunnable);
        if (inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(mSearchEditText.getWindowToken(), 0);
        }
    }

    /**
     * Sets the love flag on each stored match, hands the player just those songs, and returns the
     * full input list with flags changed in place. Songs that are not stored are never reset to
     * false.
     */
    private List<Music> readLoveInfo(List<Music> list) {
        List<Music> loves = new ArrayList<>();
        for (Music music : list) {
            if (mLoveSongManager.isLove((int) music.getId(), music.getMusicTitle())) {
                music.setLove(true);
                loves.add(music);
            }
        }

        jl_mediaPlayer.setLoveMusic(loves);
        // When more than 200 entries are stored and this is the whole list (no search text), the
        // store is rebuilt from the loved songs found in it, which drops all others, and saved.
        if (mSearchEditText.length() == 0 && mLoveSongManager.getLoveSongInfos() != null && mLoveSongManager.getLoveSongInfos().size() > Constants.REFRESH_LOVE_SONG_SIZE) {
            //删除不存在的
            mLoveSongManager.removeAll();
            for (Music music : loves) {
                mLoveSongManager.add((int) music.getId(), music.getMusicTitle());
            }
            //保存数据
            mLoveSongManager.refresh();
        }
        return list;
    }

    public boolean hasLoveSong() {
        boolean hasLove = false;
        if (mMusicAdapter != null && mMusicAdapter.getMusicInfoList() != null) {
            for (Music music : mMusicAdapter.getMusicInfoList()) {
                if (music.isLove()) {
                    hasLove = true;
                    break;
                }
            }
        }
        return hasLove;
    }
}
