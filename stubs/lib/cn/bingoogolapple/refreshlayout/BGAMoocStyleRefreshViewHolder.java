// Stand-in for BGARefreshLayout-Android's cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder
// (the library is not served from Maven Central): the "mooc" header style, with its image and
// colour kept as settings.
package cn.bingoogolapple.refreshlayout;

import android.content.Context;

public class BGAMoocStyleRefreshViewHolder extends BGARefreshViewHolder {
    private int originalImage;
    private int ultimateColor;

    public BGAMoocStyleRefreshViewHolder(Context context, boolean loadingMoreEnabled) {
        super(context, loadingMoreEnabled);
    }

    public void setOriginalImage(int resId) {
        this.originalImage = resId;
    }

    public void setUltimateColor(int resId) {
        this.ultimateColor = resId;
    }

    public int getOriginalImage() {
        return originalImage;
    }

    public int getUltimateColor() {
        return ultimateColor;
    }
}
