package com.velmebex.express.main

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.BackYardShellActivity
import com.velmebex.backyard.attendance.AttendanceFragment
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.attendance.StartWork
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.call.CallReporter
import com.velmebex.express.call.ContactTicketCategory
import com.velmebex.express.configuration.data.ContactItem
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.input.data.InputData
import com.velmebex.express.courier.R
import com.velmebex.express.main.bigbar.BiggerFragment
import com.velmebex.express.main.me.MeFragment
import com.velmebex.express.main.search.SearchFragment
import com.velmebex.express.main.task.CameraChecker
import com.velmebex.express.main.task.TaskFragment
import com.velmebex.express.main.task.reorder.ReorderMenuGuideDialog
import com.velmebex.express.main.task.reorder.TaskReorderFragment
import com.velmebex.express.message.MessageService
import com.velmebex.express.news.NewsService
import com.velmebex.express.permission.PermissionFragment
import com.velmebex.express.scan.DefinedActivity
import com.velmebex.express.scan.hasScanDevice
import com.velmebex.express.scan.ScannerInterface
import com.velmebex.express.scheme.SchemeServiceImpl
import com.velmebex.express.service.StatusAccessibilityService
import com.velmebex.express.upload2.UploadFailTaskListActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DeviceUtils
import com.velmebex.express.util.WordUtil
import com.velmebex.livedetect.net.DetectClient
import com.velmebex.message.ui.MessageListFragment
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.HintDialogView
import com.huawei.hms.ml.scan.HmsScan

import kotlinx.android.synthetic.main.fragment_main.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.alert
import org.jetbrains.anko.support.v4.startActivity
import org.jetbrains.anko.support.v4.startActivityForResult

import retrofit2.Retrofit

/**
 * Hosts five child fragments in one container and swaps between them with the bottom buttons. As a
 * CallReporter it reports channel 2 with no parcel number.
 */
class MainFragment : PermissionFragment(), CallReporter {
    override fun getChannel(): Int
        = 2

    // On a restore the fragment manager brings the children back; these are then the restored ones.
    private val taskFragment by lazy { findChildFragment(TaskFragment::class.java) ?: TaskFragment() }
    private val messageFragment by lazy { findChildFragment(MessageListFragment::class.java) ?: MessageListFragment() }
    private val biggerFragment by lazy { findChildFragment(BiggerFragment::class.java) ?: BiggerFragment() }
    private val searchFragment by lazy { findChildFragment(SearchFragment::class.java) ?: SearchFragment() }
    private val meFragment by lazy { findChildFragment(MeFragment::class.java) ?: MeFragment() }
    private var startWorkHook: StartWork? = null

    override fun getCurrentPno(): String?
        = null

    override fun getTicketType(): ContactTicketCategory
        = ContactTicketCategory.TICKET_BOTH

    override fun getLayoutRes(): Int = R.layout.fragment_main
    var mRootView: View? = null


    private fun showTaskReorderGuide() {
        // The staff id in the key makes the guide show once per user. With no user info the key
        // ends in "null", so every such session shares one flag.
        val key = "${TASK_REORDER_MENU_GUIDE_KEY}_${UserDataServiceFileImpl.getInstance().getUserInfo()?.staff_info_id}"
        if (!PrefsUtils.getAppFlag(key)) {
            val dialog = ReorderMenuGuideDialog()
            dialog.show(fragmentManager!!, key)
            // The flag is set as soon as the dialog opens, so closing it at once still counts as
            // seen.
            PrefsUtils.setAppFlag(key, true)
        }
    }

    private fun toHintStartWork() {
        // Assigned only after show() returns; the confirm listener reads it later, at click time.
        var dialog: DialogInterface? = null
        // Nothing is shown when there is no top activity or it is finishing.
        ExpressApplication.instance().mTopActivity?.takeIf { !it.isFinishing }?.let { activity ->
            dialog = activity.alert {
                customView = HintDialogView(ExpressApplication.instance().mTopActivity!!)
                        .setViewText(ExpressApplication.instance().resources.getString(R.string.newDay), ExpressApplication.instance().resources.getString(R.string.clock_in))
                        .onConfirmClickListener {
                            openAttendance()
                            dialog?.dismiss()
                        }
            }.show()
        }

    }

    internal fun openAttendance() {
        val intent = Intent(ExpressApplication.instance().mTopActivity!!, BackYardShellActivity::class.java)
        // CLEAR_TOP with SINGLE_TOP reuses an instance already in the task and drops the
        // activities above it, instead of stacking a second one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("fragment_class_name", AttendanceFragment::class.java.canonicalName)
        ExpressApplication.instance().mTopActivity?.startActivity(intent)
    }

    private fun initListener() {
        // Runs on every onViewPrepared, so the SDK is initialised again each time the view is
        // rebuilt.
        DetectClient.initSdk(_mActivity, WordUtil.getKey(_mActivity)) {

        }
        // Each tab handler sets all four selection states itself. Only the task tab shows the left
        // (reorder) icon.
        btnTask.setOnClickListener {
            getNewNumber()
            titlebar.visibility = View.VISIBLE
            showHideFragment(taskFragment)
            showTaskReorderGuide()
            titlebar.tvTitle.text = getString(R.string.task_management)
            btnTask.isSelected = true
            btnNews.isSelected = false
            btnSearch.isSelected = false
            btnMe.isSelected = false
            titlebar.imageLeft.visibility = View.VISIBLE
        }
        btnNews.setOnClickListener {
            titlebar.visibility = View.VISIBLE
            showHideFragment(messageFragment)
            titlebar.tvTitle.text = getString(R.string.news)
            btnTask.isSelected = false
            btnNews.isSelected = true
            btnSearch.isSelected = false
            btnMe.isSelected = false
            titlebar.imageLeft.visibility = View.GONE
        }
        btnSearch.setOnClickListener {
            getNewNumber()
            titlebar.visibility = View.VISIBLE
            showHideFragment(searchFragment)
            titlebar.tvTitle.text = getString(R.string.search)
            btnTask.isSelected = false
            btnNews.isSelected = false
            btnSearch.isSelected = true
            btnMe.isSelected = false
            titlebar.imageLeft.visibility = View.GONE
        }
        btnMe.setOnClickListener {
            getNewNumber()
            titlebar.visibility = View.VISIBLE
            showHideFragment(meFragment)
            titlebar.tvTitle.text = getString(R.string.me)
            btnTask.isSelected = false
            btnNews.isSelected = false
            btnSearch.isSelected = false
            btnMe.isSelected = true
            titlebar.imageLeft.visibility = View.GONE
        }
        titlebar.imageRight.setOnClickListener {
            toTakePhoto()
        }
        titlebar.imageLeft.setOnClickListener {
            startActivityForResult<CourierShellActivity>(REQUEST_TASK_REORDER,
                    "fragment_class_name" to TaskReorderFragment::class.java.canonicalName
            )
        }
        // The big bar view has no title bar and leaves every tab button unselected.
        iv_bigbar.setOnClickListener {
            getNewNumber()
            showHideFragment(biggerFragment)
            titlebar.visibility = View.GONE
            btnTask.isSelected = false
            btnNews.isSelected = false
            btnSearch.isSelected = false
            btnMe.isSelected = false
        }
        holderView.setOnClickListener {
            startActivity<UploadFailTaskListActivity>()
        }
        showLater.setOnClickListener {
            failGroupView.visibility = View.GONE
        }
        // Replaces any earlier hook on each call. The hint is skipped while BackYardShellActivity
        // is the base or top of the front task, since getRunningTasks(1) returns at most one task.
        AppConfigImp.startWork = object : StartWork {
            @SuppressLint("NewApi")
            override fun showStartWorkHint() {
                val componentName: ComponentName? = Intent(ExpressApplication.instance(), BackYardShellActivity::class.java).resolveActivity(ExpressApplication.instance().packageManager)
                var onTop = false
                val am: ActivityManager = ExpressApplication.instance().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                val taskInfoList: MutableList<ActivityManager.RunningTaskInfo> = am.getRunningTasks(1)
                for (taskInfo: ActivityManager.RunningTaskInfo in taskInfoList) {
                    if (taskInfo.baseActivity == componentName || taskInfo.topActivity == componentName) {
                        onTop = true
                    }
                }
                if (!onTop) toHintStartWork()
            }
        }
        startWorkHook = AppConfigImp.startWork
    }

    fun getNewNumber() {
        lifecycleScope.launchWhenCreated {
            // A null message URL falls back to the default fetchCallUrl() base.
            val baseUrl = fetchCallUrl(false, "message")
            val newsService = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(baseUrl ?: fetchCallUrl())
                    .build().create(NewsService::class.java)
            // new_num 12 shows "12" on red_dot_new. 5 shows "5" on red_dot_circle. 0 hides the
            // badge and leaves the old text in place.
            newsService.getNumbers().awaitFlashResponse()?.data?.let { res ->
                if (res.new_num > 0) {
                    newNumber?.text = res.new_num.toString()
                }
                newNumber?.background =
                        if (res.new_num > 9) resources.getDrawable(R.drawable.red_dot_new) else resources.getDrawable(R.drawable.red_dot_circle)

                newNumber?.visibility =
                        if (res.new_num > 0) View.VISIBLE else View.GONE
            }
        }
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // The main screen takes no parcel codes from the PDA scanner; scan screens do.
    }

    override suspend fun reportCall(item: ContactItem): Boolean? {
        // Always false, whatever the item.
        return false
    }

    override fun toTakePhoto(requestCode: Int) {
        // The requestCode argument is ignored; the result always comes back as REQUEST_SCAN.
        startActivityForResult(Intent(_mActivity, DefinedActivity::class.java), REQUEST_SCAN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SCAN && data != null) {
            // No extras returns early, and super.onActivityResult is then not called.
            val bundle = data.extras ?: return
            // A cast failure, or a null value reaching Uri.parse, ends in the invalid-QR toast.
            try {
                val value: String? = (data.getParcelableExtra<Parcelable>(DefinedActivity.SCAN_RESULT) as HmsScan?)?.originalValue
                val urlSchemeService = SchemeServiceImpl(_mActivity)
                val result = urlSchemeService.process(Uri.parse(value))
                // Only -1 falls through to local handling; any other result is left to the scheme
                // service.
                if (result == -1) {
                    // Text with no host is taken as a parcel number and searched; anything with a
                    // host asks before opening a browser.
                    if (Uri.parse(value).host == null) {
                        startActivity<ShellActivity>("fragment_class_name" to SearchParcelFragment::class.java.canonicalName,
                                "params" to Bundle().apply {
                                    putString("parcel_no", value)
                                })
                    } else {
                        val hintDialog = HintDialog(_mActivity)
                        hintDialog.setMessage(getString(R.string.confirmToBrowser))
                        hintDialog.setListener(OpenUrlClickListener(value, this))
                        hintDialog.show()
                    }
                }
            } catch (e: Exception) {

                Toast.makeText(requireActivity(), getString(R.string.invalidate_qrcode), Toast.LENGTH_SHORT).show()
            }

        } else if (requestCode == REQUEST_TASK_REORDER) {
            // Refreshes whatever the result code, so cancelling the reorder screen also reloads
            // the list.
            taskFragment.refreshList()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        getNewNumber()
        // Throws if the fragment has no parent at this point.
        mRootView = view?.parent as View
        // Children are loaded on first creation; when restoring state the fragment manager has
        // brought them back, and only the starting tab is chosen again. Index 0 shows
        // taskFragment first.
        if (findChildFragment(TaskFragment::class.java) == null || savedInstanceState != null) {
            if (findChildFragment(TaskFragment::class.java) == null) loadMultipleRootFragment(R.id.fl_mian_content, 0,
                    taskFragment,
                    messageFragment,
                    biggerFragment,
                    searchFragment,
                    meFragment)

            // Without user info or position descs the starting tab is not chosen. Only categories
            // 1 and 2 count: [2] and [2, 3] open the big bar, while [1, 2] and [] open tasks.
            UserDataServiceFileImpl.getInstance().getUserInfo()?.position_category_descs?.let { descs ->
                val positions = descs.filter { it.position_category == 1 || it.position_category == 2 }
                if (positions.size == 1 && positions[0].position_category == 2) {
                    showHideFragment(biggerFragment)
                    titlebar.visibility = View.GONE
                    btnTask.isSelected = false
                    btnNews.isSelected = false
                    btnSearch.isSelected = false
                    btnMe.isSelected = false
                } else {
                    showHideFragment(taskFragment)
                    showTaskReorderGuide()
                    titlebar.tvTitle.text = getString(R.string.task_management)
                    btnTask.isSelected = true
                    btnNews.isSelected = false
                    btnSearch.isSelected = false
                    btnMe.isSelected = false
                    titlebar.imageLeft.visibility = View.VISIBLE
                }
            }

        }
        initListener()
        if (hasScanDevice()) {
            ScannerInterface(_mActivity).enableAddKeyValue(0)
        }
    }

    override fun onResume() {
        super.onResume()
        // The query runs on IO. The failed-upload banner is shown while any queued item remains.
        lifecycleScope.launchWhenResumed {
            val list = withContext(Dispatchers.IO) {
                getFlashAppDatabase().uploadTaskDao().queryAllItems()
            }
            _mActivity?.findViewById<View>(R.id.failGroupView)?.visibility = if (list.isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Not cancelable and re-shown on every resume while no camera is found. The confirm
        // listener does nothing more.
        if (!CameraChecker.hasCamera()) {
            ExpressApplication.instance().mTopActivity?.takeIf { !it.isFinishing }?.let { activity ->
                activity.alert {
                    isCancelable = false
                    customView = HintDialogView(ExpressApplication.instance().mTopActivity!!)
                            .setViewText(getString(R.string.not_have_camera_tips), getString(com.velmebex.express.update.R.string.confirm))
                            .onConfirmClickListener {
                            }

                }.show()
            }
        }
        // The flag is cleared only from the positive button, so the prompt returns on each resume
        // until it is pressed.
        if (PrefsUtils.getAppFlag("is_crash_from_camera")) {
            ExpressApplication.instance().mTopActivity?.let { activity ->
                activity.alert {
                    message = getString(R.string.please_close_permmision_check_in_safe_setting)
                    positiveButton(ExpressApplication.instance().mTopActivity?.getString(com.velmebex.express.update.R.string.confirm) ?: "") {
                        ExpressApplication.instance().mTopActivity?.startActivity(Intent("android.settings.SETTINGS"))
                        PrefsUtils.setAppFlag("is_crash_from_camera", false)
                    }
                }.show()
            }
        }


        // Repeats on every resume until the service is seen running.
        if (!isServiceRunning(_mActivity, StatusAccessibilityService::class.java.name))
            requireActivity().alert {
                isCancelable = false
                message = getString(R.string.open_help_service_tips)
                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                    startActivity(Intent("android.settings.ACCESSIBILITY_SETTINGS"))
                }
            }.show()
    }

    private fun isServiceRunning(context: Context?, serviceName: String): Boolean {
        // Other devices always report true, so the accessibility prompt only appears on flash
        // devices. A null context counts as not running.
        return if (DeviceUtils.isFlashDevice()) {
            if (context == null) {
                return false
            }
            val myManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            //最多获取100个，这个自己定义
            val runningService = myManager.getRunningServices(100)
            if (runningService.size < 0) {
                return false
            }
            for (i in runningService.indices) {
                if (runningService[i].service.className == serviceName) {
                    return true
                }
            }
            false
        } else {
            true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One static slot: the most recently created MainFragment receives the callbacks until
        // onDestroy clears it.
        MessageService.listener = object : MessageService.Listener {
            override fun onRecieve() {
                getNewNumber()
            }
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request 10000 is forwarded to the message list; other codes go to super alone.
            10000 -> {
                messageFragment.onFragmentResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        MessageService.listener = null
        if (AppConfigImp.startWork === startWorkHook) AppConfigImp.startWork = null
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * A nested class, so it holds the fragment explicitly. The left button opens the URL with
     * ACTION_VIEW; the right one only closes.
     */
    class OpenUrlClickListener(private val url: String?, private val fragment: MainFragment) : HintDialog.ButtonClickListener {
        override fun leftClick() {
            val intent = Intent()
            intent.action = "android.intent.action.VIEW"
            val content_url = Uri.parse(url)
            intent.data = content_url
            fragment.startActivity(intent)
        }

        override fun rightClick() {
        }

    }


    companion object {
        private const val TASK_REORDER_MENU_GUIDE_KEY = "task_reorder_menu_guide"
        const val TASK_REORDER_LIST_GUIDE = "task_reorder_list_guide"
        /**
         * 111 decimal, kept apart from REQUEST_SCAN (0x111 = 273) in onActivityResult.
         */
        const val REQUEST_TASK_REORDER = 111
        const val REQUEST_SCAN = 0X111
    }
}
