/*
 * Lets a courier reorder pending deliveries by long-press dragging them in a three-column grid,
 * then saves the app data and reports the session when leaving. On the first visit for a staff id,
 * a guide dialog appears over ten sample items, and dismissing it loads the real list.
 * loadDeliveries takes the state-0 deliveries from the shared app data, sorts them by reorder
 * index and writes them back ahead of the other deliveries. initGridDrag creates the adapter, so
 * it has to run before the adapter is filled. The drag manager and wrapped adapter it builds are
 * released in onDestroyView.
 */
package com.velmebex.express.main.task.reorder

import android.graphics.drawable.NinePatchDrawable
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.main.task.reorder.delivery.DeliveryReorderAdapter
import com.velmebex.express.main.task.reorder.delivery.GuideAdapter
import com.velmebex.express.main.task.reorder.delivery.GuideItem
import com.velmebex.express.pack.compareTime
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.analytics2.Analytics
import com.velmebex.widget.titlebar.TitleBar
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager
import com.h6ah4i.android.widget.advrecyclerview.utils.WrapperAdapterUtils
import kotlin.comparisons.compareValues

class TaskReorderFragment : LoggingFragment() {

    private var dragDropManager: RecyclerViewDragDropManager? = null
    /**
     * Kept so that onDestroyView can release the whole wrapper chain.
     */
    private var wrappedAdapter: RecyclerView.Adapter<*>? = null
    private var adapter: DeliveryReorderAdapter? = null
    private var mockAdapter : GuideAdapter? = null
    private var deliveries: ArrayList<DeliveryData>? = null
    /**
     * Counts drags that finish with result true, even if the item was dropped where it started.
     */
    private var reorderCount = 0
    /**
     * Becomes true only after real deliveries have been put into the drag grid.
     */
    private var useRealData = false

    /**
     * True while the guide dialog is up, which makes loadDeliveries show sample items and skip
     * building the drag grid.
     */
    private var showGuid =  false

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        // Taken once per view setup and reported later as the session start time.
        val startTime = compareTime()

        requireView().findViewById<TitleBar>(ViewIds.fragment_task_reorder_title).back.setOnClickListener {
            // Saves the shared app data, including the delivery list that loadDeliveries replaced,
            // before the activity closes.
            PrefsUtils.saveAnyObject((ExpressApplication.instance().mConfig as? AppConfigImp)?.getTaskListKey(),
                    (ExpressApplication.instance().mConfig as? AppConfigImp)?.mAppData)
            _mActivity.finish()
            // 手动上报
            val staffId = UserDataServiceFileImpl.instance.userInfo!!.staff_info_id.toString()
            val startTimeStr = startTime.toString()
            val endTimeStr = compareTime().toString()
            val countStr = (reorderCount).toString()
            Analytics.report(
                    "task_order", Bundle().also {
                it.putString("task_order_start_time", startTimeStr)
                it.putString("task_order_end_time", endTimeStr)
                it.putString("task_order_count", countStr)
                it.putString("task_order_staff_info", staffId)
                // Packs the same four values into one string of semicolon-separated key:value
                // pairs.
                it.putString("task_order_detail", "staff_id:$staffId;start_time:$startTimeStr;end_time:$endTimeStr;count:$countStr")
            }
            )
        }

        val ownCourier = UserDataServiceFileImpl.instance.getUserInfo()

        // The guide is shown once per staff id, and a missing user makes the key end in "null".
        val guidKey = "task_reorder_list_guide_${ownCourier?.staff_info_id}"
        if(PrefsUtils.getAppFlag(guidKey).not()){
            ReorderGuideDialog().apply {
                onDismissAction = {
                    showGuid = false
                    loadDeliveries()
                    if (!useRealData) {
                        // With no unfinished deliveries, nothing replaces the guide's adapter, so
                        // clearing it removes the sample items.
                        mockAdapter?.updateData(ArrayList())
                    }
                }
            }.show(fragmentManager!!,guidKey)
            // Set right after show(), so the loadDeliveries call below still runs in guide mode
            // and shows the samples before the dialog can be dismissed.
            showGuid = true
            PrefsUtils.setAppFlag(guidKey,true)
        }

        loadDeliveries()
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_task_reorder
    }


    private fun loadDeliveries() {
        if( showGuid){
            // sample items shown behind the first-run guide
            val modelList = mutableListOf<GuideItem>()
            for (i in 1..10) {
                modelList += GuideItem(
                    i,
                    "สมุทรปราการ",
                    "อาคารตัวอย่าง 1 / 2-3 หมู่ที่ 3 ตำบลบางเสาธง อำเภอบางเสาธง สมุทรปราการ 10570   สมุทรปราการ 10570สมุทรปราการ "
                )
            }

            mockAdapter = GuideAdapter()
            requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv).adapter = mockAdapter
            mockAdapter?.updateData(modelList)
        }

        val appConfig = ExpressApplication.instance().mConfig as AppConfigImp
        appConfig.mAppData?.let {
            // Deliveries load only when unfinished is above zero, and otherwise the list stays as
            // it was.
            if (it.unfinished > 0) {
                it
            } else null
        }?.delivery?.let { deliveryData ->
            deliveries = ArrayList()
            with(deliveries!!) {
                // The index passed in is the position in the full delivery list, so items of other
                // states still count. For example, with state-0 A at 0, state-1 B at 1 and state-0
                // C at 2, both without an index, A gets 0 and C gets 2.
                addAll(deliveryData.filterIndexed { index, it ->
                    if (it.state == 0) {
                        if (it.deliveryReorderIndex == null) {
                            it.deliveryReorderIndex = index
                        }
                        true
                    } else {
                        false
                    }
                }.sortedWith(DeliveryReorderComparator()))
            }

            // In guide mode the filtered list is built but not shown, and the shared data stays
            // untouched until the dismissal runs this again.
            if( showGuid ) return

            // Must come before the adapter call below, because this is where the adapter is
            // created.
            initGridDrag()

            adapter!!.updateData(deliveries!!)
            // The filtered, sorted list replaces the shared delivery list, with the items whose
            // state is not 0 kept after it. The back action saves it under the task list key.
            appConfig.mAppData?.delivery = ArrayList(deliveries!! + deliveryData.filter { it.state != 0 })
            useRealData = true
        }
    }

    private fun initGridDrag() {
        dragDropManager = RecyclerViewDragDropManager()
        dragDropManager!!.setDraggingItemShadowDrawable(
                ContextCompat.getDrawable(requireContext(), R.drawable.material_shadow_z3) as NinePatchDrawable?)
        // A drag starts only after a 500 ms long press, never from plain movement.
        dragDropManager!!.setInitiateOnLongPress(true)
        dragDropManager!!.setInitiateOnMove(false)
        dragDropManager!!.setLongPressTimeout(500)
        dragDropManager!!.dragStartItemAnimationDuration = 250
        dragDropManager!!.setDraggingItemAlpha(0.8f)
        dragDropManager!!.setDraggingItemScale(1.3f)
        dragDropManager!!.setDraggingItemRotation(1.0f)

        // Tapping an item opens a detail dialog that carries that delivery as a serializable
        // argument.
        adapter = DeliveryReorderAdapter {
            ReorderItemDetailDialog().apply {
                arguments = Bundle().apply {
                    this.putSerializable("delivery_data", it)
                }
            }.show(fragmentManager!!, "TaskReorderItemDetailFragment")
        }

        wrappedAdapter = dragDropManager!!.createWrappedAdapter(adapter!!)
        val animator = com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator()
        requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv).layoutManager =
                GridLayoutManager(requireContext(), 3, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv).adapter = wrappedAdapter
        requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv).itemAnimator = animator
        // Below Lollipop there is no view elevation, so a nine-patch decoration draws the item
        // shadows.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv).addItemDecoration(
                    com.h6ah4i.android.widget.advrecyclerview.decoration.ItemShadowDecorator(
                            (ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.material_shadow_z1
                            ) as NinePatchDrawable?)!!
                    )
            )
        }

        dragDropManager?.run {
            setOnItemDragEventListener(object : RecyclerViewDragDropManager.OnItemDragEventListener {
                override fun onItemDragFinished(fromPosition: Int, toPosition: Int, result: Boolean) {
                    if(result){
                        reorderCount++
                    }
                }

                override fun onItemDragStarted(position: Int) {
                }

                override fun onItemDragPositionChanged(fromPosition: Int, toPosition: Int) {
                }

                override fun onItemDragMoveDistanceUpdated(offsetX: Int, offsetY: Int) {
                }
            })
        }

        // Attached last, once the wrapped adapter and animator are set on the RecyclerView.
        dragDropManager!!.attachRecyclerView(requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv))
    }

    inner class DeliveryReorderComparator : Comparator<DeliveryData> {
        override fun compare(o1: DeliveryData, o2: DeliveryData): Int {
            // compareValues orders null before any number, though every state-0 item has an index
            // by the time this sort runs.
            return compareValues(o1.deliveryReorderIndex, o2.deliveryReorderIndex)
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Sends the system back through the title bar handler, so both paths save and report the
        // same way; returning true consumes the event.
        requireView().findViewById<TitleBar>(ViewIds.fragment_task_reorder_title).back.callOnClick()
        return true
    }

    override fun onDestroyView() {
        if (dragDropManager != null) {
            // Released first, before the adapter is detached from the RecyclerView.
            dragDropManager!!.release()
        }

        requireView().findViewById<RecyclerView>(ViewIds.fragment_task_reorder_rv)?.run {
            itemAnimator = null
            adapter = null
        }


        if (wrappedAdapter != null) {
            WrapperAdapterUtils.releaseAll(wrappedAdapter)
        }

        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        // Cancels any drag that is in progress so it does not stay open while the fragment is
        // paused.
        dragDropManager?.cancelDrag()
    }
}
