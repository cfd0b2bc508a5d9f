/*
 * Stand-in for the quick adapter library's BaseQuickAdapter, written from the app's calls
 * (RcMusicMusicAdapter, SdUsbModifyFragment): a RecyclerView adapter over a list, one layout per
 * row, row and child click listeners, and a load-more footer.
 */
package com.chad.library.adapter.base;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.loadmore.LoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The footer follows the data while there is any, a LoadMoreView and a RequestLoadMoreListener
 * are set and load-more is enabled. Each time it is bound with nothing running, it asks the
 * listener for more (once, posted to the RecyclerView) and shows the loading view until
 * loadMoreComplete, loadMoreFail or loadMoreEnd. After a fail, a tap on the footer asks again.
 */
public abstract class BaseQuickAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    private static final int TYPE_FOOTER = 0x555;

    public interface OnItemClickListener {
        void onItemClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseQuickAdapter adapter, View view, int position);
    }

    public interface RequestLoadMoreListener {
        void onLoadMoreRequested();
    }

    /**
     * Set when the first row is created.
     */
    protected Context mContext;

    private final int layoutResId;
    private final List<T> data = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemChildClickListener onItemChildClickListener;
    private LoadMoreView loadMoreView;
    private RequestLoadMoreListener loadMoreListener;
    private RecyclerView recyclerView;
    private boolean loadMoreEnabled;
    private int loadMoreStatus = LoadMoreView.STATUS_DEFAULT;

    public BaseQuickAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        if (data != null) {
            this.data.addAll(data);
        }
    }

    /**
     * Binds item to a row made from the layout given to the constructor.
     */
    protected abstract void convert(K helper, T item);

    /**
     * Null when position is outside the data (the footer's position included).
     */
    public T getItem(int position) {
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /**
     * Shows data instead of the current rows and starts load-more afresh.
     */
    public void setNewData(List<T> data) {
        loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        replaceData(data);
    }

    /**
     * Shows data instead of the current rows; the load-more state stays.
     */
    public void replaceData(Collection<? extends T> data) {
        this.data.clear();
        if (data != null) {
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        int start = data.size();
        boolean hadFooter = hasFooter();
        data.addAll(newData);
        // The footer comes in with the first rows.
        notifyItemRangeInserted(start, newData.size() + (hasFooter() && !hadFooter ? 1 : 0));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    public void setLoadMoreView(LoadMoreView view) {
        loadMoreView = view;
    }

    /**
     * Requests go to listener, posted to recyclerView, the list showing this adapter. This does
     * not enable load-more: setEnableLoadMore does.
     */
    public void setOnLoadMoreListener(RequestLoadMoreListener listener, RecyclerView recyclerView) {
        loadMoreListener = listener;
        this.recyclerView = recyclerView;
        notifyDataSetChanged();
    }

    /**
     * Shows or hides the footer; either way nothing counts as running any more.
     */
    public void setEnableLoadMore(boolean enable) {
        loadMoreEnabled = enable;
        loadMoreStatus = LoadMoreView.STATUS_DEFAULT;
        notifyDataSetChanged();
    }

    /**
     * Checks once, posted to recyclerView: when it then shows this adapter's rows (at least one)
     * all whole, load-more is disabled, so a short list asks for nothing more.
     */
    public void disableLoadMoreIfNotFullPage(final RecyclerView recyclerView) {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView.getAdapter() != BaseQuickAdapter.this || data.isEmpty()
                        || !(recyclerView.getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (manager.findFirstCompletelyVisibleItemPosition() == 0
                        && manager.findLastCompletelyVisibleItemPosition() >= data.size() - 1) {
                    setEnableLoadMore(false);
                }
            }
        });
    }

    /**
     * The page asked for has arrived; more may be asked for.
     */
    public void loadMoreComplete() {
        setLoadMoreStatus(LoadMoreView.STATUS_DEFAULT);
    }

    /**
     * Nothing more to load: the footer shows the end view.
     */
    public void loadMoreEnd() {
        setLoadMoreStatus(LoadMoreView.STATUS_END);
    }

    /**
     * The footer shows the failed view; a tap on it asks again.
     */
    public void loadMoreFail() {
        setLoadMoreStatus(LoadMoreView.STATUS_FAIL);
    }

    @Override
    public int getItemCount() {
        return data.size() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position == data.size() ? TYPE_FOOTER : 0;
    }

    @Override
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        mContext = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        final K holder;
        if (viewType == TYPE_FOOTER) {
            holder = createHolder(inflater.inflate(loadMoreView.getLayoutId(), parent, false));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (loadMoreStatus == LoadMoreView.STATUS_FAIL) {
                        loadMoreComplete();
                    }
                }
            });
        } else {
            holder = createHolder(inflater.inflate(layoutResId, parent, false));
            holder.adapter = this;
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = holder.getAdapterPosition();
                    if (onItemClickListener != null && position != RecyclerView.NO_POSITION) {
                        onItemClickListener.onItemClick(BaseQuickAdapter.this, v, position);
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        if (getItemViewType(position) != TYPE_FOOTER) {
            convert(holder, data.get(position));
            return;
        }
        if (loadMoreStatus == LoadMoreView.STATUS_DEFAULT) {
            // Asked after this layout pass, as the listener may change the adapter at once.
            loadMoreStatus = LoadMoreView.STATUS_LOADING;
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (loadMoreListener != null) {
                        loadMoreListener.onLoadMoreRequested();
                    }
                }
            });
        }
        loadMoreView.showStatus(holder.itemView, loadMoreStatus);
    }

    void onChildClick(View view, int position) {
        if (onItemChildClickListener != null) {
            onItemChildClickListener.onItemChildClick(this, view, position);
        }
    }

    /**
     * Never under an empty list: rows inserted above a lone footer would stay scrolled off.
     */
    private boolean hasFooter() {
        return loadMoreEnabled && loadMoreView != null && loadMoreListener != null && !data.isEmpty();
    }

    private void setLoadMoreStatus(int status) {
        loadMoreStatus = status;
        if (hasFooter()) {
            notifyItemChanged(data.size());
        }
    }

    /**
     * Every row holder is a plain BaseViewHolder, so K must be BaseViewHolder itself.
     */
    @SuppressWarnings("unchecked")
    private K createHolder(View view) {
        return (K) new BaseViewHolder(view);
    }
}
