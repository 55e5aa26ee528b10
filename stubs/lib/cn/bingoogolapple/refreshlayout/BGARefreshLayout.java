// Stand-in for BGARefreshLayout-Android's cn.bingoogolapple.refreshlayout.BGARefreshLayout (the
// library is not served from Maven Central): a vertical container around a list that tells its
// delegate when a refresh or a load of more items starts, and is told when they end. The
// pull-to-refresh gesture and header animation are left out; beginRefreshing() starts a refresh
// the way a pull does.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BGARefreshLayout extends LinearLayout {

    public interface BGARefreshLayoutDelegate {
        void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout);

        /** True when more items are being loaded (the layout then waits for endLoadingMore). */
        boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout);
    }

    private BGARefreshLayoutDelegate delegate;
    private BGARefreshViewHolder refreshViewHolder;
    private boolean refreshing = false;
    private boolean loadingMore = false;

    public BGARefreshLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public BGARefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setDelegate(BGARefreshLayoutDelegate delegate) {
        this.delegate = delegate;
    }

    public void setRefreshViewHolder(BGARefreshViewHolder refreshViewHolder) {
        this.refreshViewHolder = refreshViewHolder;
    }

    public BGARefreshViewHolder getRefreshViewHolder() {
        return refreshViewHolder;
    }

    public void beginRefreshing() {
        if (refreshing || delegate == null) return;
        refreshing = true;
        delegate.onBGARefreshLayoutBeginRefreshing(this);
    }

    public void endRefreshing() {
        refreshing = false;
    }

    /** Asks the delegate for more items (what reaching the end of the list does). */
    public void beginLoadingMore() {
        if (loadingMore || refreshing || delegate == null) return;
        loadingMore = delegate.onBGARefreshLayoutBeginLoadingMore(this);
    }

    public void endLoadingMore() {
        loadingMore = false;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public boolean isLoadingMore() {
        return loadingMore;
    }
}
