/*
 * Stand-in for the quick adapter library's LoadMoreView, written from the app's calls
 * (SdUsbModifyFragment): the layout of the load-more footer and its three state views.
 */
package com.chad.library.adapter.base.loadmore;

import android.view.View;

public abstract class LoadMoreView {

    /** Nothing running: the next time the footer is shown, more is asked for. */
    public static final int STATUS_DEFAULT = 1;
    public static final int STATUS_LOADING = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_END = 4;

    public abstract int getLayoutId();

    protected abstract int getLoadingViewId();

    protected abstract int getLoadFailViewId();

    protected abstract int getLoadEndViewId();

    /**
     * Shows in footer, a view inflated from getLayoutId(), the state view of status and hides
     * the other two; STATUS_DEFAULT shows the loading view.
     */
    public void showStatus(View footer, int status) {
        show(footer, getLoadingViewId(), status == STATUS_DEFAULT || status == STATUS_LOADING);
        show(footer, getLoadFailViewId(), status == STATUS_FAIL);
        show(footer, getLoadEndViewId(), status == STATUS_END);
    }

    private static void show(View footer, int viewId, boolean visible) {
        footer.findViewById(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
