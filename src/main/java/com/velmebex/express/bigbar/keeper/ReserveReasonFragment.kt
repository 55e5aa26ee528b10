/*
 * Lets the courier pick a reserve reason from configured tags shown in a dialog, then returns the
 * choice to the caller as a fragment result and closes itself. Picked tags go to the inherited
 * dealWithReserveTag, then judgeSubmit; if markInfo is set at that point, the result is returned
 * right away. Otherwise, the base class may call toChangeFragment, which opens ChangeTimeFragment;
 * its result comes back through onActivityResult and is returned with an added modifyTime.
 * isNotInHome and reportCall serve the base class: one checks today's call history, the other
 * uploads a single call record.
 */
package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.ChangeTimeFragment
import com.velmebex.express.delivery.basetag.KeeperTagFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.data.FlagReasonReturn
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.CallRecordTypeData
import com.velmebex.express.task.data.KeeperUploadCallRecordBody
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.getFilterPhone
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

class ReserveReasonFragment : KeeperTagFragment() {

    companion object {

        const val CHANGE_TIME_KEY = "changeTime"
        const val ARG_PHONE = "phone"
        const val ARG_PNO = "pno"
        const val ARG_INPUT_DATA = "input_data"
        const val ARG_IS_FROM_SCANNER = "is_from_scanner"
        /**
         * Request code for the ChangeTimeFragment launch in toChangeFragment; onActivityResult
         * forwards results only for this code.
         */
        const val REQUEST_CODE_MARK = 1011
        const val TIMEOUT_VALUE = 14L
        const val ARG_REASON_RETURN = "reason_return"

    }

    override fun getLayoutRes() = R.layout.fragment_difficult_reason

    /**
     * Filled once from the config list when the dialog content is shown; tag positions from the
     * flow layout index into it.
     */
    val listReasonText = arrayListOf<ConfigItem>()
    var pno: String? = null

    var mFlowMark: TagFlowLayout? = null
    var mReasonDialog: ReasonDialog? = null

    var mInputData: InputData? = null
    var mFlagReasonReturn: FlagReasonReturn? = null
    var mIsFromScanner: Boolean? = null

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        mCurrentFrom = 1
        // ARG_PHONE and ARG_PNO are required: if either is missing, the !! throws here.
        mDstPhone = arguments?.getString(ARG_PHONE)!!
        pno = arguments?.getString(ARG_PNO)!!
        mInputData = arguments?.getSerializable(ARG_INPUT_DATA) as? InputData
        mFlagReasonReturn = arguments?.getSerializable(ARG_REASON_RETURN) as? FlagReasonReturn
        // Bundle.getBoolean gives false for a missing key, so this is null only when there are no
        // arguments; only then does the later ?: true apply.
        mIsFromScanner = arguments?.getBoolean(ARG_IS_FROM_SCANNER)


        // The list read, dialog creation and listener wiring run only once the fragment is
        // resumed. Until onShow runs, mFlowMark stays null and listReasonText stays empty.
        lifecycleScope.launchWhenResumed {
            val list = ConfigurationReader.instance().getMarkConfigListFromJson("marker_category", 3)
            mReasonDialog = ReasonDialog(_mActivity, object : ReasonDialog.OnContentShowListener {
                override fun onShow(contentView: View) {
                    mFlowMark = contentView.findViewById(R.id.flowMark)
                    contentView.findViewById<TitleBar>(R.id.title_difficult_reason).tvTitle
                        .setText(getString(R.string.choose_reserve_reason))
                    list?.let {
                        listReasonText.addAll(it)
                        setType(3)
                        mFlowMark?.adapter = object : TagAdapter<Any>(
                            listReasonText
                        ) {
                            override fun getView(parent: FlowLayout, position: Int, t: Any): View {
                                val mark =
                                    View.inflate(context, R.layout.textview_mark, null) as TextView
                                mark.text = (t as ConfigItem).text
                                return mark
                            }
                        }
                        mFlowMark?.setOnTagClickListener(object : TagFlowLayout.OnTagClickListener {
                            override fun onTagClick(
                                view: View,
                                position: Int,
                                parent: FlowLayout

                            ) {
                                // 再次点击已选中的标签时不做处理
                                val markInfo = if (markInfo != null) {
                                    // The local markInfo shadows the inherited property; null here
                                    // means the tap hit the tag that is already chosen.
                                    if (markInfo == listReasonText[position]) {
                                        null
                                    } else {
                                        listReasonText[position]
                                    }
                                } else {
                                    listReasonText[position]
                                }
                                markInfo?.let {
                                    // The inherited markInfo is cleared before the tag is passed
                                    // on, so judgeSubmit returns a result only if
                                    // dealWithReserveTag sets it again.
                                    this@ReserveReasonFragment.markInfo = null
                                    dealWithReserveTag(it, true)
                                    judgeSubmit()

                                }

                            }

                        })
                    }

                    // Back on the dialog title closes both the dialog and the fragment without
                    // setting a result.
                    contentView.findViewById<TitleBar>(R.id.title_difficult_reason).back
                        .setOnClickListener {
                            mReasonDialog?.dismiss()
                            _mActivity.onBackPressed()
                        }
                }
            }, R.style.hint_dialog)
        }
    }

    /**
     * Does nothing while no mark is chosen. Otherwise it returns markId (the config id narrowed to
     * Int), markText, pno, the scanner flag and the original InputData, then leaves.
     */
    override fun judgeSubmit() {
        if (markInfo != null) {
            val bundle = Bundle()
            bundle.putInt("markId", markInfo!!.id.toInt())
            bundle.putString("markText", markInfo!!.text)
            bundle.putString(ARG_PNO, pno)
            bundle.putBoolean(ARG_IS_FROM_SCANNER, mIsFromScanner ?: true)
            bundle.putSerializable(ARG_INPUT_DATA, mInputData)
            setFragmentResult(Activity.RESULT_OK, bundle)
            mReasonDialog?.dismiss()
            _mActivity.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            REQUEST_CODE_MARK -> {
                if (resultCode == Activity.RESULT_OK) {
                    val bundle = Bundle()
                    // Unlike judgeSubmit, this forwards values from ChangeTimeFragment's result
                    // Intent plus modifyTime. Missing extras default to 0 and 0L, but a null
                    // Intent makes the !! throw.
                    bundle.putInt("markId", data?.getIntExtra("markId", 0)!!)
                    bundle.putString("markText", data?.getStringExtra("markText"))
                    bundle.putLong("modifyTime", data?.getLongExtra("modifyTime", 0L)!!)
                    bundle.putString(ARG_PNO, pno)
                    bundle.putSerializable(ARG_INPUT_DATA, mInputData)
                    bundle.putBoolean(ARG_IS_FROM_SCANNER, mIsFromScanner ?: true)
                    setFragmentResult(Activity.RESULT_OK, bundle)
                    mReasonDialog?.dismiss()
                    _mActivity.onBackPressed()
                }
            }
        }
    }

    /**
     * Passes the task_id argument (empty if absent), the tag text as title and isNotMark as
     * chooseTag. CourierShellActivity gets them under the "params" key and hosts
     * ChangeTimeFragment by class name.
     */
    override fun toChangeFragment(mark: ConfigItem, isNotMark: Boolean) {
        //修改时间标签
        val bundle = Bundle()
        bundle.putString("task_id", arguments!!.getString("task_id", ""))
        bundle.putString("title", mark.text)
        bundle.putBoolean("chooseTag", isNotMark)

        startActivityForResult(
                AnkoInternals.createIntent(
                        requireActivity(),
                        CourierShellActivity::class.java,
                        arrayOf<Pair<String, Any?>>(
                                "fragment_class_name" to ChangeTimeFragment::class.java.canonicalName,
                                "params" to bundle
                        )
                ),
                REQUEST_CODE_MARK
        )
        // The selection is cleared 500 ms after launching, not at once. If the view is already
        // gone, the ?. chain skips it.
        view?.findViewById<TagFlowLayout>(R.id.flowMark)
                ?.postDelayed({ clearChoose() }, 500L)

    }

    /**
     * Resets both the chosen mark and the highlighted tags, so the next tap is treated as a fresh
     * choice.
     */
    override fun clearChoose() {
        markInfo = null
        mFlowMark?.adapter?.setSelectedList(HashSet())
    }

    override fun getCurrentPno() = pno

    /**
     * The local database is checked first; server history is fetched only when connectFailedInner
     * gives null for the local list. Both lists keep only today's calls by the current staff
     * member whose position_category is not 1.
     */
    override suspend fun isNotInHome(pno: String): Boolean {
        // 只保留当前员工的通话记录
        val localCallHistory = withContext(Dispatchers.Default) {
            // Today's start is converted from milliseconds to seconds to match start_time, e.g.
            // 1,700,000,000,000 ms becomes 1,700,000,000.
            val startTime = DateTimeUtils.getTodayMilles() / 1000
            getFlashAppDatabase().flashContactsDao().queryItems(startTime, pno)
        }.filter { it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id }.filter { it.position_category != 1 }
        // A non-null verdict from local records ends the check early.
        connectFailedInner(localCallHistory)?.also { return it }

        val serverCallHistory = getServerCallHistory(pno)

        // If the server list gives no verdict either, the result is false.
        return connectFailedInner(serverCallHistory
                .filter { it.start_time > DateTimeUtils.getTodayMilles() / 1000 }
                .filter { it.staff_info_id == UserDataServiceFileImpl.getInstance().userInfo?.staff_info_id }
                .filter { it.position_category != 1 }
                ) ?: false

    }

    override suspend fun reportCall(it: ContactItem): Boolean {
        val item = it
        // A null destination phone is filtered as an empty string, so a call matches only if its
        // number equals the filtered target.
        val dst = getFilterPhone(mDstPhone ?: "")
        if (item.number != dst) {
            return false
        }
        val uploadData: ArrayList<CallRecordTypeData> = arrayListOf()
        uploadData.add(CallRecordTypeData(item.type, getFilterPhone(mDstPhone), item.diabolo_duration, item.duration, item.start_time, getChannel(), item.hangup_type))
        // A new Retrofit client is built for each upload, using the shared OkHttp client and the
        // base URL from fetchCallUrl.
        val call = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)
                .uploadCallRecord(
                        KeeperUploadCallRecordBody(pno!!, uploadData)
                )
        // The response value is not inspected: true only means the record matched the target
        // number and the upload call returned.
        call.awaitFlashResponse()

        return true
    }

}
