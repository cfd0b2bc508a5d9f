/*
 * A SeekBar that is drawn and touched vertically. Size handling and measuring swap width and
 * height, and drawing rotates the canvas a quarter turn. Lifting a finger on the bar sets the
 * progress from the touch height and tells the registered listeners, with the top of the bar as
 * the maximum and the bottom as 0.
 */
package com.jieli.frahm.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class JL_VerticalSeekBar extends AppCompatSeekBar {
    private int mProcess;
    List<onProcessChangedListener> mProcessChangedListeners = new ArrayList<>();

    public JL_VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JL_VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JL_VerticalSeekBar(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing the height as the width lets the base class lay out its track along the bar's
        // long side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Swaps the measured size back so the view takes up a vertical footprint.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        c.rotate(-90f);//修改view的方向为逆时针旋转90度；
        // After the -90 degree rotation the drawing sits above the view, so shifting it by the
        // height brings it back into bounds.
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        mProcess = progress;
        // Runs size handling again so the base class places the thumb for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Only a release changes the progress. Returning true consumes every event, so the base
        // class's own drag handling never runs.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                // Example: with max 100 and height 400, a finger lifted at y 100 gives 100 - 25 =
                // 75.
                int process = getMax() - (int) (getMax() * event.getY() / getHeight());
                //Getmax()最大值×（当前Y位置/SeekBar高度）
                // A finger lifted above or below the bar gives the maximum or 0.
                process = Math.max(0, Math.min(getMax(), process));
                // Listeners fire only when the value differs from the last value passed to
                // setProgress.
                if (process != mProcess) {
                    setProgress(process);
                    for (onProcessChangedListener listener : mProcessChangedListeners) {
                        listener.onProcessChanged(process);
                    }
                }
                break;
        }
        return true;
    }

    /**
     * 设置监听器
     */
    public synchronized boolean registerProcessChangedListener(onProcessChangedListener processChangedListener) {
        if (mProcessChangedListeners.contains(processChangedListener)) {
            return false;
        }
        mProcessChangedListeners.add(processChangedListener);
        return true;
    }

    public synchronized boolean unregisterProcessChangedListener(onProcessChangedListener processChangedListener) {
        if (!mProcessChangedListeners.contains(processChangedListener)) {
            return false;
        }
        mProcessChangedListeners.remove(processChangedListener);
        return true;
    }

    /**
     * 进度监听接口
     */
    public interface onProcessChangedListener {
        /**
         * 进度改变
         *
         * @param process 当前进度
         */
        void onProcessChanged(int process);
    }
}
