// Stand-in for BGARefreshLayout's BGARefreshViewHolder and BGAMoocStyleRefreshViewHolder (not served
// for AndroidX from Maven Central): the look of the refresh header and load-more footer, kept as
// settings (image, colour, load-more text) that the stand-in layout does not draw.
package cn.bingoogolapple.refreshlayout

import android.content.Context

abstract class BGARefreshViewHolder(val context: Context?, val isLoadingMoreEnabled: Boolean) {
    private var moreText: String? = null

    fun setLoadingMoreText(text: String?) {
        moreText = text
    }

    fun getLoadingMoreText(): String? = moreText
}

class BGAMoocStyleRefreshViewHolder(context: Context?, isLoadingMoreEnabled: Boolean) : BGARefreshViewHolder(context, isLoadingMoreEnabled) {
    private var image = 0
    private var color = 0

    fun setOriginalImage(resId: Int) {
        image = resId
    }

    fun setUltimateColor(colorResId: Int) {
        color = colorResId
    }
}
