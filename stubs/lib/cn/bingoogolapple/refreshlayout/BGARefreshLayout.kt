// Stand-in for BGARefreshLayout (cn.bingoogolapple:bga-refreshlayout, not served for AndroidX from
// Maven Central), with only the members the app calls: a vertical layout around one list that
// refreshes on a pull down from the top and loads more when the list is scrolled to its end,
// telling its delegate in both cases.
package cn.bingoogolapple.refreshlayout

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView

class BGARefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    interface BGARefreshLayoutDelegate {
        fun onBGARefreshLayoutBeginRefreshing(refreshLayout: BGARefreshLayout?)

        /** True when more is being loaded; the host then calls [endLoadingMore]. */
        fun onBGARefreshLayoutBeginLoadingMore(refreshLayout: BGARefreshLayout?): Boolean
    }

    private var delegate: BGARefreshLayoutDelegate? = null
    private var viewHolder: BGARefreshViewHolder? = null
    private var pullDownRefreshEnable = true
    private var refreshing = false
    private var loadingMore = false
    private var downY = -1f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    val isLoadingMore: Boolean
        get() = loadingMore

    init {
        orientation = VERTICAL
    }

    fun setDelegate(delegate: BGARefreshLayoutDelegate?) {
        this.delegate = delegate
    }

    /**
     * The holder is only stored. No refresh header or load-more footer view is built from it or
     * shown, whereas the library adds the holder's header and footer around the content.
     */
    fun setRefreshViewHolder(holder: BGARefreshViewHolder) {
        viewHolder = holder
    }

    fun setPullDownRefreshEnable(enable: Boolean) {
        pullDownRefreshEnable = enable
    }

    fun beginRefreshing() {
        if (refreshing) return
        refreshing = true
        delegate?.onBGARefreshLayoutBeginRefreshing(this)
    }

    fun endRefreshing() {
        refreshing = false
    }

    fun endLoadingMore() {
        loadingMore = false
    }

    private fun beginLoadingMore() {
        if (loadingMore || refreshing) return
        loadingMore = delegate?.onBGARefreshLayoutBeginLoadingMore(this) == true
    }

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        if (child is RecyclerView) {
            child.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !recyclerView.canScrollVertically(1)) beginLoadingMore()
                }
            })
        }
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> if (pullDownRefreshEnable && downY >= 0 && ev.y - downY > touchSlop && !childCanScrollUp()) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            if (pullDownRefreshEnable && downY >= 0 && event.y - downY > touchSlop && !childCanScrollUp()) beginRefreshing()
            downY = -1f
        }
        return true
    }

    private fun childCanScrollUp(): Boolean = (0 until childCount).any { getChildAt(it).canScrollVertically(-1) }
}
