/*
 * Shows the issue reasons loaded from configuration as tappable tags, lets the courier pick one,
 * and opens the matching commit screen. Config results arrive through IssueViewModel's LiveData
 * and fill configItems, which drives both the tag texts and the later lookups by id. The chosen
 * reason is written to the activity-scoped IssueCommitDataViewModel, the state it shares with the
 * commit fragments it starts. Tags 17, 23, 25, 26 and 29 run a suspend check on the order before
 * they can be selected. The fragment also uploads call records whose number matches the parcel's
 * destination phone.
 */
package com.velmebex.express.bigbar.keeper.issue

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.netx.Result
import com.velmebex.express.bigbar.keeper.issue.commit.BaseIssueFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueAbandonCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueCommitDamageSpecialFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueDamagedCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueOtherCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueRejectCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueTornCommitFragment
import com.velmebex.express.bigbar.keeper.issue.commit.IssueWrongCommitFragment
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.delivery.basetag.KeeperTagFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.addressData
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.CallRecordTypeData
import com.velmebex.express.task.data.KeeperUploadCallRecordBody
import com.velmebex.express.common.vm.ViewModelFactory
import com.velmebex.express.util.getFilterPhone
import com.velmebex.express.util.popWindow
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.view.click.clickWithTrigger
import kotlinx.android.synthetic.main.dialog_distribute_error.view.*
import kotlinx.android.synthetic.main.fragment_issue_reason.*
import org.jetbrains.anko.alert
import retrofit2.Retrofit

/**
 * Reason-picking screen; the OK button stays usable only while a reason is selected, because
 * selectReasonView enables it and resetReasonSelection disables it.
 */
class IssueReasonFragment : KeeperTagFragment() {

    private lateinit var viewModel: IssueViewModel
    private lateinit var loadingDialog: LoadingDialog
    /**
     * The tag currently shown as selected, kept so the next selection can reset its background to
     * white.
     */
    private var selectedTagView: View? = null

    /**
     * Config items from every Success result are appended without clearing, and lookups use find,
     * so the first item with a given id wins.
     */
    val configItems = ArrayList<ConfigItem>()

    /**
     * Shared with the commit fragments started here; they read mReason and mIsShowUploadView from
     * it.
     */
    private lateinit var issueCommitDataViewModel: IssueCommitDataViewModel

    override fun getLayoutRes() = R.layout.fragment_issue_reason

    override fun getCurrentPno() = issueCommitDataViewModel.mOrderId.value


    /**
     * Both view models must exist before observeConfigList and initViewListeners run, since both
     * read them.
     */
    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(rootView, savedInstanceState)
        mCurrentFrom = 1
        loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)

        // 初始化ViewModel
        viewModel = ViewModelProvider(this, ViewModelFactory()).get(IssueViewModel::class.java)
        // Taken from the activity's scope rather than this fragment's, so the same instance
        // outlives this screen and is seen by the next one.
        issueCommitDataViewModel = ViewModelProvider(requireActivity()).get(IssueCommitDataViewModel::class.java)

        observeConfigList()
        initViewListeners()
        // Copied for reportCall's number comparison; if the shared value is null, mDstPhone keeps
        // whatever value it had before.
        issueCommitDataViewModel.mDstPhone.value?.let { mDstPhone = it }
    }

    private fun observeConfigList() {
        // Success with null data is ignored, an Error shows a toast only when it has a message,
        // and any other result type does nothing.
        viewModel.mConfigList.observe(this, Observer { result ->
            when (result) {
                is Result.Success -> {
                    result.data?.let {
                        configItems.addAll(it)
                        showTagItems()
                    }
                }
                is Result.Error -> {
                    result.exception.message?.let {
                        Toast.makeText(requireActivity(), it, Toast.LENGTH_LONG).show()
                    }
                }
                else -> {}
            }
        })

        // 在初始化完成后获取配置数据
        viewModel.getMarkConfigListFromJson("marker_category", 4)
    }

    private fun initViewListeners() {
        v_fragment_issue_reason_ok.clickWithTrigger {
            navigateToCommitPage()
        }

        // Back clears the shared reason before popping, so no reason chosen here is left in the
        // view model.
        v_fragment_issue_reason_tb.back.setOnClickListener {
            issueCommitDataViewModel.mReason.value = null
            pop()
        }
    }

    // 显示各原因标签的文字
    private fun showTagItems() {
        // Each item's TextView is found by the tag "tag" plus its id, e.g. id 20 gives "tag20"; an
        // item with no matching view is skipped by the safe calls.
        for (configItem in configItems) {
            val tag = "tag${configItem.id}"
            // Id 19 gets a second line with a starred notice in a separate colour; unlike the
            // other branch it does not set the view to VISIBLE.
            if (configItem.id.toInt() == 19) {
                val text = configItem.text + "\n*" + getString(R.string.prohibition_on_opening_the_original_packaging)
                view?.findViewWithTag<TextView>(tag)?.let { textView ->
                    val builder = SpannableStringBuilder(text)
                    // The first span ends just past the newline: for a text of 4 characters it
                    // covers 0 to 5, and the second span covers 5 to the end, i.e. the star and
                    // the notice.
                    builder.setSpan(
                        ForegroundColorSpan(resources.getColor(com.velmebex.express.update.R.color.color_3130)),
                        0,
                        (configItem.text + "\n").length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        ForegroundColorSpan(resources.getColor(com.velmebex.express.update.R.color.color_fe00)),
                        (configItem.text + "\n").length,
                        builder.length,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    textView.text = builder
                }
            } else {
                view?.findViewWithTag<TextView>(tag)?.text = configItem.text
                view?.findViewWithTag<TextView>(tag)?.visibility = View.VISIBLE
            }
            // Listeners are bound in both branches, once per config item.
            bindTagClickListener(configItem)
        }
    }

    // 绑定标签点击监听
    private fun bindTagClickListener(config: ConfigItem) {
        val targetView = view?.findViewWithTag<TextView>("tag${config.id}")
        targetView?.setOnClickListener {
            // Five tags are gated by a suspend check on the order number, and all other tags
            // select at once. In each gated branch a true result selects the tag, while false
            // clears any current selection and shows a hint through hintDailePhone.
            if (it.tag == "tag25") {
                // A new local loading dialog is created for each click and shadows the field of
                // the same name; it blocks the UI only while the check runs.
                lifecycleScope.launchWhenCreated {
                    // 显示加载动画
                    val loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    // The !! requires mOrderId to be set before any gated tag is tapped.
                    val pno = issueCommitDataViewModel.mOrderId.value!!
                    val error = phoneNumberError(pno)
                    loadingDialog.dismiss()
                    if (error) {
                        selectReasonView(it, config)
                    } else {
                        // 重置原因选择和显示提示
                        resetReasonSelection()
                        hintDailePhone(config, getString(R.string.issue_tag_is_need_contact_three))
                    }
                }
            } else if (it.tag == "tag23") {
                lifecycleScope.launchWhenCreated {
                    val loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    val pno = issueCommitDataViewModel.mOrderId.value!!
                    val result = addressErrorEnable(pno)
                    loadingDialog.dismiss()
                    if (result) {
                        selectReasonView(it, config)
                    } else {
                        resetReasonSelection()
                        hintDailePhone(config, getString(R.string.issue_tag_is_need_contact_three))
                    }
                }
            } else if (it.tag == "tag29") {
                lifecycleScope.launchWhenCreated {
                    val loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    val pno = issueCommitDataViewModel.mOrderId.value!!
                    // Comparing with true means any result other than true counts as not passing.
                    val result = phoneNotExist(pno) == true
                    loadingDialog.dismiss()
                    if (result) {
                        selectReasonView(it, config)
                    } else {
                        resetReasonSelection()
                        // Tag 29 passes its own warning and button text, while tags 17 and 26 only
                        // override the button text through dia_text.
                        hintDailePhone(config, getString(R.string.tag_second_empty_phone_confirm_tips), getString(R.string.if_tricks_will_be_punished), getString(R.string.verify_now))
                    }
                }
            } else if (it.tag == "tag17") {
                lifecycleScope.launchWhenCreated {
                    val loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    val pno = issueCommitDataViewModel.mOrderId.value!!
                    val reject = reject(pno)
                    loadingDialog.dismiss()
                    if (reject) {
                        selectReasonView(it, config)
                    } else {
                        resetReasonSelection()
                        hintDailePhone(config, getString(R.string.today_must_have_correct_durate_time), dia_text = getString(R.string.verify_now))
                    }
                }
            } else if (it.tag == "tag26") {
                lifecycleScope.launchWhenCreated {
                    val loadingDialog = LoadingDialog(_mActivity)
                    loadingDialog.setCancelable(false)
                    loadingDialog.show()
                    val pno = issueCommitDataViewModel.mOrderId.value!!
                    val codError = codError(pno)
                    loadingDialog.dismiss()
                    if (codError) {
                        selectReasonView(it, config)
                    } else {
                        resetReasonSelection()
                        hintDailePhone(config, getString(R.string.today_must_have_correct_durate_time), dia_text = getString(R.string.verify_now))
                    }
                }
            } else {
                selectReasonView(it, config)
            }
        }
    }


    /**
     * Resets the previous tag's background, highlights the tapped one, enables OK and stores the
     * reason that navigateToCommitPage reads.
     */
    fun selectReasonView(it: View, config: ConfigItem) {

        selectedTagView?.let {
            it.background = resources.getDrawable(R.drawable.bg_frame_white)
        }

        it.background = resources.getDrawable(R.drawable.bg_frame_yellow)
        selectedTagView = it
        v_fragment_issue_reason_ok.isEnabled = true
        issueCommitDataViewModel.mReason.value = config

    }

    /**
     * Disables OK, whitens the last highlighted tag and clears the shared reason. selectedTagView
     * keeps its reference, so a later selection just whitens it again.
     */
    fun resetReasonSelection() {
        v_fragment_issue_reason_ok.isEnabled = false
        selectedTagView?.let {
            it.background = resources.getDrawable(R.drawable.bg_frame_white)
        }
        issueCommitDataViewModel.mReason.value = null
    }

    /**
     * The target is chosen by the stored reason's id, and a null reason falls through to the else
     * branch. No caller in this class passes goPop as true, so start is used.
     */
    private fun navigateToCommitPage(goPop: Boolean = false) {

        val config = issueCommitDataViewModel.mReason.value
        val id = config?.id?.toInt()

        // Ids 18, 30 and 31 start nothing here: they open the choice popup and return, and a row
        // in that popup starts the commit screen.
        val baseIssueFragment: BaseIssueFragment = when {
            id == 19 -> {
                IssueTornCommitFragment()
            }
            id == 17 -> {
                IssueRejectCommitFragment()
            }
            (id == 18 || id == 30 || id == 31) ->{
                showDistributeErrorDialog()
                return
            }
            id == 32 -> {
                IssueAbandonCommitFragment()
            }
            // Id 20 branches on the parcel flag: when mParcelFlagReason is present and
            // transit_client is true, the special damage screen is used; otherwise the damaged
            // screen is used with fragment_from 20.
            id == 20 ->{
                // Ids 20 and 21 always show the upload view.
                issueCommitDataViewModel.mIsShowUploadView.value = true

                val it = issueCommitDataViewModel.mParcelFlagReason.value
                if(it != null && it.transit_client){
                    IssueCommitDamageSpecialFragment()
                }else{
                    IssueDamagedCommitFragment().apply {
                        arguments = Bundle().apply {
                            putInt("fragment_from", 20)
                        }
                    }
                }
            }
            id ==21 ->{
                issueCommitDataViewModel.mIsShowUploadView.value = true
                IssueDamagedCommitFragment().apply {
                    arguments = Bundle().apply {
                        putInt("fragment_from", 21)
                    }
                }
            }

            else -> {
                createOtherCommitFragment()
            }
        }
        if(goPop){
            startWithPop(baseIssueFragment)
        }else{
            start(baseIssueFragment)
        }
    }

    /**
     * The upload view is shown for every id but 22; a null reason gives null != 22, which is true,
     * so it is shown too.
     */
    private fun createOtherCommitFragment(): BaseIssueFragment {
        return IssueOtherCommitFragment().also { fragment ->
            issueCommitDataViewModel.mIsShowUploadView.value =
                issueCommitDataViewModel.mReason.value?.id?.toInt() != 22
        }
    }

    /**
     * Popup for ids 18, 30 and 31. The dimmed background is shown with it and hidden again by the
     * dismiss callback. Each row becomes visible only if its config item (30 or 31) exists, but
     * its click handler is attached either way.
     */
    private fun showDistributeErrorDialog(){
        val view = View.inflate(context, R.layout.dialog_distribute_error, null)
        val popWindow = popWindow(view, _parent){
            _background.visibility = View.GONE
        }

        _background.visibility = View.VISIBLE
        val config = configItems.find { it.id == 30L }
        config?.let {
            view._title1.let { textView ->
                textView.text = it.text
            }
            view._distribute_error_transport.let { cl ->
                cl.visibility = View.VISIBLE
            }
        }
        view._distribute_error_transport.let { cl ->
            cl.setOnClickListener {
                start(IssueWrongCommitFragment())
                // 设置原因
                issueCommitDataViewModel.mReason.value = configItems.find { it.id == 30L }
                popWindow?.dissmiss()
            }
        }
        val config2 = configItems.find { it.id == 31L }
        config2?.let {
            view._title2.let { textView ->
                textView.text = it.text
            }
            view._distribute_error_address.let { cl ->
                cl.visibility = View.VISIBLE
            }
        }
        view._distribute_error_address.let { cl ->
            cl.setOnClickListener {

                val data = issueCommitDataViewModel.mParcelFlagReason.value
                // When dst_district_default is true, an alert asks for confirmation first and
                // Cancel only closes the popup. Both paths set the id 31 reason and pass
                // addressData to the commit screen.
                if(data?.dst_district_default == true){
                    requireActivity().alert {
                        message = getString(R.string.current_parcel_is_99)
                        positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                            val fm = IssueWrongCommitFragment()
                            val bundle = Bundle()
                            issueCommitDataViewModel.mReason.value = configItems.find { it.id == 31L }
                            // The value is null when no parcel flag data is loaded.
                            bundle.putSerializable("addressData", issueCommitDataViewModel.mParcelFlagReason.value?.let {
                                it.addressData()
                            })
                            fm.setArguments(bundle)
                            start(fm)
                            popWindow?.dissmiss()
                        }
                        negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {
                            popWindow?.dissmiss()
                        }
                    }.show()
                }else{
                    val fm = IssueWrongCommitFragment()
                    val bundle = Bundle()
                    issueCommitDataViewModel.mReason.value = configItems.find { it.id == 31L }
                    bundle.putSerializable("addressData", issueCommitDataViewModel.mParcelFlagReason.value?.let {
                        it.addressData()
                    })
                    fm.setArguments(bundle)
                    start(fm)
                    popWindow?.dissmiss()
                }

            }
        }
    }

    /**
     * This channel value is written into every call record uploaded from this screen.
     */
    override fun getChannel(): Int {
        return 1
    }

    /**
     * Calls to any number other than the filtered destination phone return false and upload
     * nothing; a null mDstPhone is replaced with an empty string before filtering.
     */
    override suspend fun reportCall(item: ContactItem): Boolean {
        if (item.number != getFilterPhone(mDstPhone ?: "")) return false
        // The upload body always carries exactly one record built from this contact item, plus the
        // order number.
        val callRecordTypeDataList = ArrayList<CallRecordTypeData>()
        callRecordTypeDataList.add(
            CallRecordTypeData(
                item.type,
                item.number,
                item.diabolo_duration,
                item.duration,
                item.start_time,
                getChannel(),
                item.hangup_type
            )
        )
        // A Retrofit client is built on every call; the upload is awaited and its response is not
        // inspected, so true is returned whenever the call completes without throwing.
        Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(TaskService::class.java)
            .uploadCallRecord(KeeperUploadCallRecordBody(issueCommitDataViewModel.mOrderId.value!!,callRecordTypeDataList)).awaitFlashResponse()
        return true
    }


    /**
     * Only delegates to the base class; the loading dialogs and the popup are not closed here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
