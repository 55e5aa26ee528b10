// Stand-in for BGARefreshLayout-Android's cn.bingoogolapple.refreshlayout.BGARefreshViewHolder (the
// library is not served from Maven Central): the look of the refresh header and load-more footer,
// kept as settings (the stand-in layout draws no header).
package cn.bingoogolapple.refreshlayout;

import android.content.Context;

public class BGARefreshViewHolder {
    protected final Context context;
    protected final boolean loadingMoreEnabled;
    private String loadingMoreText = "";

    public BGARefreshViewHolder(Context context, boolean loadingMoreEnabled) {
        this.context = context;
        this.loadingMoreEnabled = loadingMoreEnabled;
    }

    public void setLoadingMoreText(String text) {
        this.loadingMoreText = text;
    }

    public String getLoadingMoreText() {
        return loadingMoreText;
    }

    public boolean isLoadingMoreEnabled() {
        return loadingMoreEnabled;
    }
}
