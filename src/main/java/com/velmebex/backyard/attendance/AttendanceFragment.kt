/*
 * Shows the day's attendance status, lets the user clock in or out, and hands an accepted clock
 * action to a location screen. When the fragment becomes visible, loadAttendanceStatus asks the
 * activity-scoped view model for status, and the observers set up in injectIfNeeded call
 * setAttendanceData, which fills the views and wires the two clock buttons. A tap calls
 * submitRemittance, and its result goes through an optional server dialog and getMessageLast to
 * handleRemittanceData and then startLocation. Each clock button's view tag marks a request in
 * flight: a tap sets it to true and every outcome clears it to null so the button works again.
 */
package com.velmebex.backyard.attendance

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.velmebex.analytics.EventReporter
import com.velmebex.backyard.attendance.loaction.LocationActivity
import com.velmebex.backyard.attendance.loaction.LocationFragment
import com.velmebex.backyard.attendance.loaction.LocationHwFragment
import com.velmebex.backyard.attendance.loaction.NowLocation
import com.velmebex.backyard.attendance.loaction.requestLocationWithPermissionCheck
import com.velmebex.backyard.ui.LoadingDialog
import com.velmebex.core.device.DeviceInfo
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.core.app.AppContext
import com.velmebex.express.attendance.data.RemittanceHelperData
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.onError
import com.velmebex.express.core.onFail
import com.velmebex.express.core.onResponse
import com.velmebex.express.core.onSuccess
import com.velmebex.express.extend.requireGmsHms
import com.velmebex.express.msg.data.RemittanceBody
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.impl.AttendanceServiceImplHelper
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.fragment_attendance.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Open so subclasses can override setAttendanceData; the view model is scoped to the host
 * activity, so its results survive while this fragment is recreated.
 */
@AndroidEntryPoint
open class AttendanceFragment : AttendanceFragmentBase() {

    private val viewModel: AttendanceViewModel by activityViewModels()

    /**
     * Starts as the retry dialog built in onViewPrepared and may be replaced by the login dialog
     * below; whether it is showing also stops onSupportVisible from reloading.
     */
    private var alertDialog: AlertDialog? = null
    private var loadingDialog: LoadingDialog? = null

    override fun getLayoutRes(): Int = R.layout.fragment_attendance

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Built here but not shown. Retry reloads the status, and the second button, added only
        // when isKit is true, finishes the hosting activity.
        alertDialog = requireActivity().alert {
            message = getString(R.string.net_link_fail)?:""
            positiveButton(getString(R.string.retry)?:"") {
                loadAttendanceStatus()
            }
            if (AttendanceServiceImplHelper.attendanceService.isKit()) {
                negativeButton(getString(R.string.net_link_fail)?:"") {
                    _mActivity.finish()
                }
            }
        }.build() as AlertDialog
        // Not cancelable, so the user can only leave it through one of its buttons.
        alertDialog?.setCancelable(false)
        if (AttendanceServiceImplHelper.attendanceService.isKit()) {
            titleBar.back.apply {
                visibility = View.VISIBLE
                setOnClickListener {
                    _mActivity.finish()
                }
            }
        }
        // Listeners and observers are registered before the location request so that no result is
        // delivered before its handler exists.
        initListener()
        injectIfNeeded()
        requestLocationWithPermissionCheck()
    }

    private fun injectIfNeeded() {
        viewModel.attendanceStatusResult.observe(this, EventObserver {
            // The loading dialog is dismissed in onResponse, before the outcome-specific handlers
            // run.
            it.onResponse { loadingDialog?.dismiss() }
                .onSuccess { setAttendanceData(it.data) }
                .onFail {
                    val code = it?.code
                    // For these three failure codes the retry dialog is replaced by one whose
                    // confirm sends the user to login. Because the field is replaced, later
                    // failures and errors show this dialog as well.
                    if (code == 100253 || code == 100112 || code == 100329) {
                        alertDialog = requireActivity().alert {
                            // The assertion holds because a matching code can only come from a
                            // non-null failure.
                            message = it!!.message
                            positiveButton(getString(R.string.confirm)?:"") {
                                AttendanceServiceImplHelper.attendanceService.toLogin(_mActivity)
                            }
                            if (AttendanceServiceImplHelper.attendanceService.isKit()) {
                                negativeButton(getString(R.string.net_link_fail)?:"") {
                                    _mActivity.finish()
                                }
                            }
                        }.show() as AlertDialog
                    }
                    // Shows the retry dialog for any other failure code; after a replacement it is
                    // the login dialog again, which is already showing.
                    alertDialog?.show()
                }
                .onError { alertDialog?.show() }
        })
        viewModel.remittanceResult.observe(this, EventObserver {
            it.onResponse {
                loadingDialog?.dismiss()
            }.onSuccess {
                val data = it.data
                // When dialog_must_status is 1, the server message only has an empty confirm
                // button and the clock action goes no further. Otherwise confirm continues the
                // action inside a coroutine, because getMessageLast is suspend.
                if (data.dialog_status == 1) {
                    if (data.dialog_must_status == 1) {
                        requireActivity().alert {
                            message = data.dialog_msg
                            positiveButton(getString(R.string.confirm)?:"") {
                            }
                        }.show()
                    } else {
                        requireActivity().alert {
                            message = data.dialog_msg
                            positiveButton(getString(R.string.confirm)?:"") {
                                lifecycleScope.launchWhenCreated {
                                    if (viewModel.remittanceHelperDataResult.value?.isLockIn == true) {
                                        handleRemittanceData(viewModel.remittanceHelperDataResult.value)
                                    } else {
                                        getMessageLast(viewModel.remittanceHelperDataResult.value)
                                    }
                                }
                            }
                        }.show()
                    }
                    // Clears the pressed button's tag as soon as the server dialog appears, so the
                    // button accepts taps again while the dialog is open.
                    if (viewModel.remittanceHelperDataResult.value?.isLockIn == true) {
                        _clock_in?.tag = null
                    } else {
                        _clock_out?.tag = null
                    }
                } else {
                    //dialog_status:0 没有接口的弹窗
                    if (viewModel.remittanceHelperDataResult.value?.isLockIn == true) {
                        // Clocking in skips the message-status check that clocking out goes
                        // through.
                        loadingDialog?.dismiss()
                        handleRemittanceData(viewModel.remittanceHelperDataResult.value)
                    }else{
                        lifecycleScope.launchWhenCreated {
                            getMessageLast(viewModel.remittanceHelperDataResult.value)
                        }
                    }
                }
            }
            .onFail {
                // On failure only the pressed button's tag is cleared; no message is shown here.
                if (viewModel.remittanceHelperDataResult.value?.isLockIn == true) {
                    _clock_in?.tag = null
                } else {
                    _clock_out?.tag = null
                }
            }
            .onError {
                // Same tag reset as on failure, so the user can tap again.
                if (viewModel.remittanceHelperDataResult.value?.isLockIn == true) {
                    _clock_in?.tag = null
                } else {
                    _clock_out?.tag = null
                }
            }
        })
    }

    /**
     * Both buttons stay disabled and unlocked until fresh status reaches setAttendanceData. A
     * reload is skipped while either dialog is showing, which avoids stacking a second loading
     * dialog over a pending retry or login prompt.
     */
    override fun onSupportVisible() {
        _clock_in.isEnabled = false
        _clock_out.isEnabled = false
        _clock_in.tag = null
        _clock_out.tag = null
        if(alertDialog?.isShowing == true || loadingDialog?.isShowing == true){
            return
        }
        loadAttendanceStatus()
    }

    /**
     * 加载考勤状态
     */
    private fun loadAttendanceStatus() {
        showLoading()
        // Uses the location cached under "self_loc". The fixed fallback coordinates apply when
        // nothing is cached or a field is null.
        val nowLocation = PrefsUtils.getAnyObject("self_loc", NowLocation::class.java)
        //默认纬度经度
        val latitude: Double = nowLocation?.mLatitude?.toDouble() ?: 13.45
        val longitude: Double = nowLocation?.mLongitude?.toDouble() ?: 100.31
        val moreThan8Hours = AttendanceServiceImplHelper.attendanceService.isMoreThan8Hours()
        val clientId = DeviceInfo.getInstance().clientId
        viewModel.attendanceStatus(latitude, longitude, moreThan8Hours, clientId)
    }

    /**
     * 初始化监听
     */
    private fun initListener() {
        // Each entry opens FlashWebActivity at the app host URL plus a hash route and reports an
        // analytics event.
        _reissue.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FlashWebActivity::class.java, arrayOf(FlashWebActivity.WEB_PARAM_URL to AppContext.appConfig().getAppHostUrl(false) + "#/ReplenishmentCard"))
            EventReporter.report(_mActivity.applicationContext,"clock_makeup",null)
        }
        _leave.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FlashWebActivity::class.java, arrayOf(FlashWebActivity.WEB_PARAM_URL to AppContext.appConfig().getAppHostUrl(false) + "#/Leave"))
            EventReporter.report(_mActivity.applicationContext,"leave",null)
        }
        _alarm.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FlashWebActivity::class.java, arrayOf(FlashWebActivity.WEB_PARAM_URL to AppContext.appConfig().getAppHostUrl(false) + "#/AlarmClock"))
            EventReporter.report(_mActivity.applicationContext,"alarm",null)
        }
        _calendar.setOnClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FlashWebActivity::class.java, arrayOf(FlashWebActivity.WEB_PARAM_URL to AppContext.appConfig().getAppHostUrl(false) + "#/Calendar"))
            EventReporter.report(_mActivity.applicationContext, "attendance_record",null)
        }
    }

    /**
     * 显示进度框
     */
    private fun showLoading() {
        // A showing instance is dismissed first; the dialog is created once and reused. It cannot
        // be cancelled, so only the result observers or a later call dismiss it.
        loadingDialog?.dismiss()
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(_mActivity).apply {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
            }
        }
        loadingDialog?.show()
    }

    @SuppressLint("SetTextI18n")
    open fun setAttendanceData(attendance: WorkAttendance) {
        // Status can arrive after the fragment has left its activity or the activity is finishing;
        // updating views then is skipped.
        if (isDetached || _mActivity == null || _mActivity.isFinishing) {
            return
        }
        // The synthetic view lookup returns null once the view has been destroyed.
        if (_date == null) {
            return
        }
        _date.text = attendance.attendance_date
        val clockIn = _clock_in
        // Selected and enabled are opposites: click_in 1 enables the button and clears selection,
        // while 0 disables it and marks it selected.
        clockIn.setSelected(attendance.click_in != 1)
        val clockOut = _clock_out
        clockOut.setSelected(attendance.click_after != 1)
        // A value of 0.0 means no time was recorded; otherwise it is truncated to Long and
        // formatted by getHm.
        if (attendance.started_at != 0.0) {
            val clockInTime = _clock_in_time
            clockInTime.visibility = View.VISIBLE
            clockInTime.text = getString(R.string.time_clocked) + ":" + getHm(attendance.started_at.toLong())
        } else {
            _clock_in_time.visibility = View.GONE
        }
        if (attendance.end_at != 0.0) {
            val clockOutTime = _clock_out_time
            clockOutTime.visibility = View.VISIBLE
            clockOutTime.text = getString(R.string.time_clocked) + ":" + getHm(attendance.end_at.toLong())
        } else {
            _clock_out_time.visibility = View.GONE
        }
        // Falls back to 1000.0 when attendance_range is null (the assertion throws) or does not
        // parse. For example "500" gives 500.0, and null gives 1000.0.
        var range = 1000.0
        try {
            range = attendance.attendance_range!!.toDouble()
        } catch (e: Exception) {
        }
        val distanceLimit = range
        // A non-null tag means a request is still pending, so repeated taps send only one request
        // until an outcome clears the tag.
        clockIn.setOnClickListener {
            if (clockIn.tag != null) {
                return@setOnClickListener
            }
            clockIn.tag = true
            submitRemittance(distanceLimit, attendance, true)
        }
        clockOut.setOnClickListener {
            if (clockOut.tag != null) {
                return@setOnClickListener
            }
            clockOut.tag = true
            submitRemittance(distanceLimit, attendance, false)
        }
        //按钮状态
        clockIn.isEnabled = attendance.click_in == 1
        clockOut.isEnabled = attendance.click_after == 1
    }

    override fun requestLocation() {
        //无需实现
    }

    /**
     * The body sends "2" for clock in and "1" for clock out. The helper data keeps the distance
     * limit, attendance and direction that the remittance observer and handleRemittanceData use to
     * continue.
     */
    private fun submitRemittance(distanceLimit: Double, attendance: WorkAttendance, isLockIn: Boolean) {
        showLoading()
        viewModel.remittance(
            RemittanceBody(if (isLockIn) "2" else "1"),
            RemittanceHelperData(distanceLimit, attendance, isLockIn)
        )
    }


    /**
     * 处理打卡数据，进入上班或下班定位打卡
     */
    fun handleRemittanceData(data: RemittanceHelperData?) {
        // Null data does nothing, and the tags are left as they were.
        if (data != null) {
            if (data.isLockIn) {
                _clock_in.tag = null
            } else {
                _clock_out.tag = null
            }
            // When more_staff_info_enabled is true, only the device_other_abandon notice is shown
            // and no location screen opens.
            if (!data.attendance.more_staff_info_enabled) {
                if (data.isLockIn) {
                clockOn(data.distanceLimit, data.attendance)
            } else {
                    clockOff(data.distanceLimit, data.attendance)
                }
            } else {
                requireActivity().alert {
                    message = getString(R.string.device_other_abandon)
                    positiveButton(getString(R.string.confirm)?:"") {
                    }
                }.show()
            }
        }
    }

    /**
     * 根据消息状态打卡
     */
    suspend fun getMessageLast(data: RemittanceHelperData?) {
        // Null data returns without clearing any tag.
        if (data == null) {
            return
        }
        var showNotice = AttendanceServiceImplHelper.attendanceService.checkMessageStatus(_mActivity)
        // If checkMessageStatus returns true, the action stops and only the pressed button's tag
        // is cleared; false proceeds to handleRemittanceData.
        if (!showNotice) {
            handleRemittanceData(data)
        } else {
            if (data.isLockIn) {
                _clock_in?.tag = null
            } else {
                _clock_out?.tag = null
            }
        }
    }

    /**
     * Clock type 2 here means clock out, which is the reverse of RemittanceBody, where "2" means
     * clock in.
     */
    private fun clockOff(distanceLimit: Double, attendance: WorkAttendance) {
        EventReporter.report(_mActivity.applicationContext,"clock_off",null)
        startLocation(
            distanceLimit,
            attendance,
            2
        )
    }

    /**
     * Clock type 1 means clock in for the location screen.
     */
    private fun clockOn(distanceLimit: Double, attendance: WorkAttendance) {
        EventReporter.report(_mActivity.applicationContext,"clock_on",null)
        startLocation(
            distanceLimit,
            attendance,
            1
        )
    }

    @SuppressLint("WrongConstant")
    private fun startLocation(distanceLimit: Double, attendance: WorkAttendance, clockType: Int) {
        // Packs the limit, clock type and attendance into a bundle passed as "params". IS_ALLOW is
        // added only when isMoreThan8Hours returns true, so the key is absent otherwise.
        fun startTo(fragmentClassName: String?) {
            val bundle = Bundle()
            bundle.putDouble("DISTANCE_LIMIT", distanceLimit)
            bundle.putInt("CLOCK_TYPE", clockType)
            bundle.putParcelable("WORKER_PARAMS", attendance)
            val allow: Boolean? = AttendanceServiceImplHelper.attendanceService.isMoreThan8Hours()
            if (allow == true) {
                bundle.putBoolean(
                    "IS_ALLOW",
                    AttendanceServiceImplHelper.attendanceService.isMoreThan8Hours()!!
                )
            }
            // LocationActivity receives the fragment class to host by its canonical name together
            // with the bundle.
            AnkoInternals.internalStartActivity(
                requireActivity(),
                LocationActivity::class.java,
                arrayOf<Pair<String, Any?>>(
                    "fragment_class_name" to fragmentClassName,
                    "params" to bundle
                )
            )
        }

        // Hosts LocationFragment when GMS is available and LocationHwFragment when HMS is
        // available.
        requireGmsHms(onGmsAvailable = {
            startTo(LocationFragment::class.java.canonicalName)
        }, onHmsAvailable = {
            startTo(LocationHwFragment::class.java.canonicalName)
        })

    }

}
