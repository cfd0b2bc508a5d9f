/*
 * Reserves a strip of mSize pixels after each item in getItemOffsets, then paints that same strip
 * in onDraw; both use the same orientation test, so the painted rectangle falls in the gap.
 */
package com.jieli.frahm.framework;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.jieli.frahm.utils.AppUtils;

/**
 * Draws a divider of one colour after every item: below it in a vertical list, to its right in a
 * horizontal one. The size is in dp.
 */
public class CommonDecoration extends RecyclerView.ItemDecoration {
    private int mOrientation;
    private int mSize;
    private Paint mPaint = new Paint();

    public CommonDecoration(Context context, int orientation, int color, int size) {
        mOrientation = orientation;
        // Converted to pixels and raised to at least 1, so a size of 0 dp still gives a one-pixel
        // line.
        mSize = Math.max(1, AppUtils.dp2px(context, size));
        mPaint.setColor(color);
        mPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Any orientation other than VERTICAL is taken as horizontal, here and in onDraw.
        if (mOrientation == OrientationHelper.VERTICAL) {
            outRect.set(0, 0, 0, mSize);
        } else {
            outRect.set(0, 0, mSize, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Only attached children get a divider; each spans the parent's width or height inside its
        // padding.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (mOrientation == OrientationHelper.VERTICAL) {
                int top = child.getBottom();
                c.drawRect(parent.getPaddingLeft(), top, parent.getWidth() - parent.getPaddingRight(), top + mSize, mPaint);
            } else {
                int left = child.getRight();
                c.drawRect(left, parent.getPaddingTop(), left + mSize, parent.getHeight() - parent.getPaddingBottom(), mPaint);
            }
        }
    }
}
