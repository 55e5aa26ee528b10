/*
 * Lets a courier choose one mark for a delivery task from two tag groups loaded from config, then
 * either hands the choice back to the calling activity or submits it to the server. onViewPrepared
 * reads the DeliveryData argument, then loads the tags and wires the listeners; tag clicks set the
 * shared markInfo, and judgeSubmit shows or hides the confirm button from it. The suspend
 * overrides answer eligibility checks by looking at local call records from
 * deliveryService.queryItems first and falling back to getServerCallHistory. A reject flow opens a
 * choice dialog, starts RejectFragment for result with request code 12, and clears the selection
 * afterwards.
 */
package com.velmebex.express.delivery

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.configuration.data.ContactsListCounter
import com.velmebex.express.delivery.basetag.BaseTagFragment
import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.res.R
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.express.util.MiscUtils
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import kotlinx.android.synthetic.main.flag_task.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.customView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.space
import org.jetbrains.anko.support.v4.longToast
import org.jetbrains.anko.support.v4.toast
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import retrofit2.Retrofit

class DeliveryTagFragment : BaseTagFragment() {

    companion object {
        var EMPTY_PHONE = 85L

        const val DST_PHONE_KEY = "dstPhone"
        const val DELIVERY_ID_KEY = "deliveryId"

        const val CODE_72 = 72L
        const val CODE_1 = 1L
        const val CODE_73 = 73L
        const val CODE_74 = 74L
        const val CODE_75 = 75L
        const val CODE_76 = 76L
        const val CODE_78 = 78L

        const val REQUEST_REJECT = 2

        const val CODE_2 = 2L

        const val CODE_70 = 70L

        const val MARK_ID_KEY = "markId"
        const val MARK_TEXT_KEY = "markText"
        const val REJECT_REASON_KEY = "rejectReason"

        const val MODIFY_TIME_KEY = "modifyTime"
    }

    /**
     * Limits each group to one selected tag, then loads both groups in a coroutine started once
     * the lifecycle reaches CREATED. Category "marker_category" with 3 fills listMaker and with 4
     * fills listDifficultMark. A null result leaves that list as it was, so its adapter is still
     * built, possibly over an empty list. Adapters are assigned only after both loads, so the tags
     * shown match what was fetched.
     */
    private fun initMarkerDataFromResource() {
        flowMark.setMaxSelectCount(1)
        difficultMark.setMaxSelectCount(1)
        setType(1)
        lifecycleScope.launchWhenCreated {
            val list =
                DeliveryHelper.deliveryService.getConfigItem("marker_category", 1, 3)
            if (list != null) {
                listMaker.addAll(list)
            }
            val listMark =
                DeliveryHelper.deliveryService.getConfigItem("marker_category", 1, 4)
            if (listMark != null) {
                listDifficultMark.addAll(listMark)
            }
            // Each tag is a textview_mark view showing the item's text; the cast means every list
            // entry must be a ConfigItem or getView throws ClassCastException.
            flowMark?.adapter = object : TagAdapter<Any>(listMaker) {
                override fun getView(parent: FlowLayout, position: Int, t: Any): View {
                    return (View.inflate(
                        context,
                        R.layout.textview_mark,
                        null
                    ) as TextView).apply {
                        text = (t as ConfigItem).text
                    }
                }
            }

            difficultMark?.adapter = object : TagAdapter<Any>(listDifficultMark) {
                override fun getView(parent: FlowLayout, position: Int, t: Any): View {
                    return (View.inflate(
                        context,
                        R.layout.textview_mark,
                        null
                    ) as TextView).apply {
                        text = (t as ConfigItem).text
                    }
                }
            }
        }
    }

    private fun initListener() {
        flowMark.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
            override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                // Clearing the other group's selection keeps at most one tag visibly chosen across
                // both groups.
                difficultMark?.adapter?.setSelectedList(HashSet())
                // 再次点击已选中的标记时取消选择
                val item = if (markInfo == listMaker[position] as ConfigItem) null else listMaker[position] as ConfigItem
                // For a tag other than the current one, markInfo is cleared first and the choice
                // is passed to dealWithReserveTag; judgeSubmit then shows the confirm button only
                // if markInfo ended up set.
                if (item != null) {
                    markInfo = null
                    dealWithReserveTag(item)
                    judgeSubmit()
                    return
                }
                // Reached only when the already chosen tag is clicked again, so item is null here
                // and the choice is dropped.
                markInfo = item
                judgeSubmit()
            }
        })
        difficultMark.setOnTagClickListener(TagClickListener(this))
        markTitle.setOnclick(View.OnClickListener { _mActivity.onBackPressed() })
        // Confirm needs a mark. With the "chooseTag" argument true, the id and text go back to the
        // calling activity as RESULT_OK with no network call; otherwise the mark is submitted for
        // the task's recent_pno.
        markConfirm.clickWithTrigger {
            if (markInfo == null) {
                toast(R.string.choose_mark_hint)
                return@clickWithTrigger
            }
            if (arguments?.getBoolean("chooseTag", false) == true) {
                _mActivity.setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra(MARK_ID_KEY, markInfo!!.id.toInt())
                    putExtra(MARK_TEXT_KEY, markInfo!!.text)
                })
                _mActivity.finish()
            } else {
                markOrder(markInfo!!.text, mDeliveryData.recent_pno)
            }
        }
    }

    /**
     * Shows an alert built by PhoneExistDialogBuilder over an inflated hint_dial_view. The button
     * text defaults to the confirm string, and an explicit null becomes an empty string.
     */
    fun phoneExistDialog(
        mark: ConfigItem,
        messageHint: String,
        phoneExist: Boolean,
        dia_text: String? = getString(R.string.confirm)
    ) {
        val dialogView = LayoutInflater.from(context)
            .inflate(R.layout.hint_dial_view, null)

        // The ref is filled once show() returns; the dialog's buttons dismiss it through the ref.
        val dialog = Ref.ObjectRef<DialogInterface?>()
        dialog.element = _mActivity.alert(PhoneExistDialogBuilder(this, phoneExist, messageHint, dialogView, mark, dia_text ?: "", dialog)).show()
    }

    /**
     * Returns true as soon as one of four checks passes, in this order: a local call of at least 6
     * seconds started after created_at; three continuous days of contact in local records; then
     * the same two checks on server history. The local query starts at 0, so every local record
     * for pno is considered, and the server is queried only when both local checks fail.
     */
    override suspend fun addressErrorEnable(pno: String): Boolean {
        val list = withContext(Dispatchers.Default) {
            DeliveryHelper.deliveryService.queryItems(0L, pno)
        }
        // 任务创建时刻以后是否有>=6秒的拨号记录
        if (list.any { it.duration >= 6 && it.start_time > mDeliveryData.created_at })
            return true
        // 是否存在连续三天的联系记录
        if (ContactsListCounter(list).hasThreeDayContinuousContact())
            return true
        val serverList = getServerCallHistory(pno)
        if (serverList.any { it.duration >= 6 && it.start_time > mDeliveryData.created_at })
            return true
        return ContactsListCounter(serverList).hasThreeDayContinuousContact()
    }

    /**
     * Any local record of at least 6 seconds counts, whatever its start time. Server records must
     * also start after created_at, and they are fetched only when no local record qualifies.
     */
    override suspend fun changeTimeEnable(pno: String): Boolean {
        val list = withContext(Dispatchers.Default) {
            DeliveryHelper.deliveryService.queryItems(0L, pno)
        }
        if (list.any {
                it.duration >= 6
            })
            return true
        return getServerCallHistory(pno).any {
            it.duration >= 6
                    && it.start_time > mDeliveryData.created_at.toLong()
        }
    }

    /**
     * Resets the chosen mark and the selection in both groups, then hides the confirm button
     * through judgeSubmit.
     */
    override fun clearChoose() {
        markInfo = null
        flowMark?.adapter?.setSelectedList(HashSet())
        difficultMark?.adapter?.setSelectedList(HashSet())
        judgeSubmit()

    }

    /**
     * Prefers recent_pno and falls back to pno when recent_pno is null.
     */
    override fun getCurrentPno(): String {
        return mDeliveryData?.recent_pno ?: mDeliveryData.pno
    }

    override fun getLayoutRes(): Int {
        return R.layout.flag_task
    }

    /**
     * The local query starts at created_at. Server history is fetched only when no local record
     * passes the ContactsListCounter check against the same start time.
     */
    internal suspend fun has10SecondContact(pno: String): Boolean {
        // 任务创建后是否有超过10秒的通话
        val list = withContext(Dispatchers.Default) {
            DeliveryHelper.deliveryService.queryItems(
                mDeliveryData.created_at.toLong(),
                pno
            )
        }
        if (ContactsListCounter(list).hasMoreThanTenSecondContactWithStartTime(mDeliveryData.created_at.toLong())) return true
        return ContactsListCounter(getServerCallHistory(pno))
            .hasMoreThanTenSecondContactWithStartTime(mDeliveryData.created_at.toLong())
    }

    /**
     * connectFailedInner gives a nullable answer, and the first non-null one is returned, local
     * before server. Server records here use >=, so a call starting exactly at created_at counts.
     * The result is false when neither source decides.
     */
    override suspend fun isNotInHome(pno: String): Boolean {
        val list = withContext(Dispatchers.Default) {
            DeliveryHelper.deliveryService.queryItems(
                mDeliveryData.created_at.toLong(),
                pno
            )
        }
        connectFailedInner(list)?.let { return it }
        // 只统计任务创建时刻以后的服务器通话记录
        connectFailedInner(getServerCallHistory(pno).filter {
            it.start_time >= mDeliveryData.created_at.toLong()
        })?.let { return it }
        return false
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button takes no space.
     */
    override fun judgeSubmit() {
        markConfirm?.visibility = if (markInfo != null) View.VISIBLE else View.GONE
    }

    /**
     * On return from a child page such as RejectFragment, only the first group and markInfo are
     * reset here; the second group is reset by the delayed clearChoose in startRejectReasonPage.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        flowMark?.adapter?.setSelectedList(HashSet())
        markInfo = null
    }

    /**
     * A missing or non-DeliveryData argument finishes the activity and returns before any setup.
     * mDeliveryData must be set before the listeners and checks run, because they all read it.
     * mDstPhone holds dst_phone after MiscUtils.keepDigital.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        mCurrentFrom = 0
        mDeliveryData = arguments?.getSerializable("deliveryData") as? DeliveryData
            ?: run { _mActivity.finish();return }
        mDstPhone = MiscUtils.keepDigital(mDeliveryData.dst_phone)
        initMarkerDataFromResource()
        initListener()
    }

    /**
     * Tri-state result. It is true if getIsEmpty holds for a non-null dstPhone, if any local call
     * has a positive duration, or if any server call after created_at has type 2 and a positive
     * duration. It is null when both sources are empty and false otherwise. Example: one local
     * record with duration 0 and no server records gives false.
     */
    override suspend fun phoneNotExist(pno: String, dstPhone: String?): Boolean? {
        if (dstPhone?.let { getIsEmpty(it) } == true) return true
        // 历史记录: outgoing calls since the task was created, as the server records are counted below
        val allCalls = withContext(Dispatchers.Default) { LocalCallHistoryTask(this@DeliveryTagFragment, pno)() }
        if (allCalls.isNotEmpty() && allCalls.any { it.duration > 0 })
            return true
        val serverCalls = getServerCallHistory(pno)
        if (serverCalls.any { it.start_time > mDeliveryData.created_at.toLong() && it.type == 2 && it.duration > 0 })
            return true
        return if (allCalls.isEmpty() && serverCalls.isEmpty()) {
            //无数据 并且服务器无数据
            null
        } else {
            false
        }
    }

    /**
     * Answers false for every item without any lookup.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        return false
    }

    /**
     * The close button and each option dismiss the dialog through the captured variable, which is
     * assigned once show() returns. The header shows the advance_sign_issue string; title is only
     * forwarded to the reason page.
     */
    internal fun chooseRejectStyle(title: String) {
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            customView {
                linearLayout {
                    orientation = LinearLayout.VERTICAL

                    linearLayout {
                        orientation = LinearLayout.HORIZONTAL

                        textView(text = R.string.advance_sign_issue)
                        // A zero-width space with weight 1 pushes the close button to the right
                        // edge.
                        space().lparams(width = 0, weight = 1f)
                        imageButton {
                            padding = dip(6)
                            backgroundColor =
                                    resources.getColor(R.color.white_transparent)
                            setImageResource(R.drawable.delivery_close)
                            setOnClickListener { dialog?.dismiss() }
                        }
                    }.lparams {
                        width = matchParent
                        height = wrapContent
                        leftMargin = dip(10)
                        rightMargin = dip(10)
                        topMargin = dip(17)
                        bottomMargin = dip(17)
                    }

                    // Each label maps to the reject type passed as "rejectType"; for example,
                    // tapping reject_rebuild opens the reason page with type 11.
                    listOf(
                        R.string.wait_for_delivery to 1,
                        R.string.reject_sign_incomplete to 2,
                        R.string.reject_deliver_error to 3,
                        R.string.reject_rebuild to 11
                    ).forEach { pair ->
                        textView(text = pair.first) {
                            textSize = 14f
                            setTextColor(resources.getColor(R.color.gray3))
                            backgroundResource = R.drawable.font_deliver_style_bg
                            gravity = Gravity.CENTER
                            setOnClickListener {
                                startRejectReasonPage(pair.second, title)
                                dialog?.dismiss()
                            }
                        }.lparams {
                            width = matchParent
                            height = dip(44)
                            topMargin = dip(10)
                            leftMargin = dip(10)
                            rightMargin = dip(10)
                        }
                    }
                    space().lparams {
                        height = dip(11)
                    }
                }
            }
        }.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The task id is recent_pno, and the phone passed on is the raw dst_phone, not the digits-only
     * mDstPhone. The chooseTag flag is forwarded unchanged. Request code 12 comes back through
     * onFragmentResult, and 500 ms later clearChoose resets both groups and the confirm button.
     */
    internal fun startRejectReasonPage(type: Int, title: String) {

        val fragment =
            RejectFragment()
        fragment.arguments = bundleOf(
            "task_id" to mDeliveryData.recent_pno,
            "title" to title,
            "rejectType" to type,
            "dstPhone" to mDeliveryData.dst_phone,
            "chooseTag" to (arguments?.getBoolean("chooseTag", false) == true)
        )
        startForResult(fragment, 12)
        difficultMark.postDelayed({
            clearChoose()
        }, 500)
    }

    /**
     * A non-cancelable loading dialog blocks input while a Retrofit client is built for this call
     * from the shared OkHttp client, Gson and fetchCallUrl(). Only response code 1 returns
     * RESULT_OK with the mark id and markText and finishes; any other code just dismisses the
     * dialog and leaves the page open.
     */
    private fun markOrder(markText: String, task_id: String) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val markResponse = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(DeliverTaskService::class.java)
                    .mark(
                        task_id,
                        MarkRequestBoy(markInfo!!.id.toInt())
                    ).awaitFlashResponse(false, true)
                loadingDialog.dismiss()
                if (markResponse?.code == 1) {
                    _mActivity.setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra(MARK_ID_KEY, markInfo?.id?.toInt() ?: 0)
                        putExtra(MARK_TEXT_KEY, markText)
                    })
                    _mActivity.finish()
                }
            } catch (error: FlashErrorResponse) {
                // A FlashErrorResponse is shown as a long toast. The finally block dismisses the
                // loading dialog on every path, including exceptions not caught here.
                longToast(error.errorResponse.message)
            } finally {
                loadingDialog.dismiss()
            }
        }
    }
}
