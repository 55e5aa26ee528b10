/*
 * Runs a face-verified attendance punch. Once the camera is available, the clock-out button starts
 * liveness detection. The first captured frame is saved to disk and shown for confirmation, then
 * uploaded. The returned object key is sent for image verification. On success, the punch is
 * submitted directly, or after an outside or business-trip reason dialog, or after a vehicle check
 * or odometer report. Shared state (imagePath, attendanceBody and the activity-scoped
 * AttendanceViewModel, whose stored upload key is read again later) links these steps. The results
 * come back through LiveData observers registered in initListener.
 */
package com.velmebex.backyard.attendance

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.BackYardShellActivity
import com.velmebex.analytics.EventReporter
import com.velmebex.backyard.attendance.dialog.LocationDialog
import com.velmebex.backyard.attendance.dialog.OutsideLocationDialog
import com.velmebex.backyard.attendance.loaction.NowLocation
import com.velmebex.backyard.attendance.compress.BitmapSaver
import com.velmebex.backyard.attendance.compress.ImageStorage
import com.velmebex.backyard.mileage.OdometerReportFragment
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.express.attendance.data.ImageVerifyBody
import com.velmebex.express.attendance.data.ReportActionData
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.onError
import com.velmebex.express.core.onFail
import com.velmebex.express.core.onResponse
import com.velmebex.express.core.onSuccess
import com.velmebex.express.extend.requireGmsHms
import com.velmebex.impl.AttendanceServiceImplHelper
import com.velmebex.livedetect.view.DetectAction
import com.velmebex.livedetect.view.FaceVerifyView
import com.velmebex.media.SoundPlayer
import com.google.gson.Gson
import dagger.hilt.android.AndroidEntryPoint
import kotlinx.android.synthetic.main.fragment_distinguish.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import java.io.File
import java.util.Timer
import java.util.TimerTask
import java.util.Date
import java.text.SimpleDateFormat

@AndroidEntryPoint
open class DistinguishFragment : DistinguishFragmentBase() {
    /**
     * Location used for every punch submission; it is dereferenced with !!, so it must be set
     * before verification succeeds on any path that calls create.
     */
    var mDistinguishLocation: NowLocation? = null
    /**
     * Passed as the first argument of create and to ImageVerifyBody; markPunchSuccess reacts only
     * to the value 1.
     */
    var mType = 0
    var mDate = ""
    /**
     * Only forwarded in AttendanceBody when attendanceService.isKit() is true, otherwise null is
     * sent.
     */
    var mIsAllows: Boolean? = null

    /**
     * Countdown timer of the success dialog, cancelled before a new one is made and again in
     * onDestroy.
     */
    var dialogTimer: Timer? = null


    var mAttendance: WorkAttendance? = null
    /**
     * Last body built by create, kept so onFragmentResult and openMileageReport can reuse it after
     * the vehicle check returns.
     */
    private var attendanceBody: AttendanceBody? = null

    var isOutSide = false

    /**
     * Hook called at the start of startFaceVerify; empty here.
     */
    open fun initBiz() {}

    var imagePath: String? = null
    /**
     * Fixed name, so each capture overwrites the same file; it is also used as the upload name in
     * the confirm dialog.
     */
    protected open fun generateFileName(): String = "source.jpg"

    /**
     * Runs on Dispatchers.IO from the verify callback. The path is ImageStorage.path plus the file
     * name, for example ImageStorage.path + "source.jpg" with the default name.
     */
    fun saveBitmap(bitmap: Bitmap) {
        imagePath = ImageStorage.path + generateFileName()
        if(BitmapSaver.save(bitmap, imagePath!!, Bitmap.CompressFormat.JPEG)) Log.e(TAG, "图片保存成功 path $imagePath")
    }

    /**
     * Delegates to the title back button so back behaves the same way, finishing the activity or
     * popping; it returns true to consume the event.
     */
    override fun onBackPressedSupport(): Boolean {
        _title.back.performClick()
        return true
    }

    /**
     * Camera access is granted at this point, so the clock-out button can now be wired to start
     * verification.
     */
    override fun requestCamera() {
        startFaceVerify()
    }


    override fun onDestroy() {
        _firePreview?.onDestroy()
        // Removes the captured photo so it does not outlive the screen, and stops any countdown
        // still running.
        imagePath?.let {
            val file = File(it)
            if(file.exists()) {
                file.delete()
            }
        }
        dialogTimer?.cancel()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "Distinguish"
        const val KEY_ON_DUTY_PUNCH_SUCCESS = "key_on_duty_punch_success"
        const val NOT_AUDIT = "not_audit"
        /**
         * Request code for the vehicle-check fragment, matched in onFragmentResult.
         */
        const val REQUEST_VEHICLE_CHECK = 0x112

    }

    /**
     * Picks the clock type sent as the second argument of create: 3 when the attendance is on
     * business (checked first), 2 when isOutSide, else 1.
     */
    private fun injectIfNeeded(): Int {
        return if (mAttendance?.is_on_business == true) {
            3
        } else if (isOutSide) {
            2
        } else {
            1
        }
    }

    /**
     * After a successful vehicle check, either hand off to the odometer report (which finishes
     * this activity) or submit the stored body. Other results only go to the base class.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        if(requestCode == REQUEST_VEHICLE_CHECK && resultCode == android.app.Activity.RESULT_OK) {
            if (openMileageReport()) {
                return
            }
            attendanceBody?.let {
                showLoading()
                mViewModel.attendance(it)
            }
        }
        super.onFragmentResult(requestCode, resultCode, data)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Moving the phone during detection leaves this screen.
        _firePreview.addOnPhoneMoveListener(object : FaceVerifyView.PhoneMoveListener {
            override fun move() {
                pop()
            }
        })
        _firePreview.setOnVerifyComplete(object : FaceVerifyView.VerifyResultListener {
            override fun success(images: List<Bitmap>?) {
                // Only the first frame is kept. Saving runs off the main thread, then detectDone
                // resumes on the lifecycle coroutine.
                if (images.isNullOrEmpty()) return
                lifecycleScope.launchWhenCreated {
                    withContext(Dispatchers.IO) {
                        saveBitmap(images[0])
                    }

                    detectDone()
                }
            }
            override fun result(action: DetectAction?, result: Boolean?) {}
        })
        // Initialised after its listeners are attached.
        _firePreview.init(_mActivity)

        // Collects per-action durations from the statistic callback; report() sends the collected
        // values as JSON in an analytics event.
        val bean =
            ReportActionData(
                dev = Build.MODEL,
                start = System.currentTimeMillis(),
                id = AttendanceServiceImplHelper.attendanceService.getUserId()
            )
        _firePreview.setOnVerifyStatistic(object : FaceVerifyView.StatisticListener {
            override fun statistic(action: DetectAction?, time: Long?) {
                when (action) {
                    DetectAction.ShakeHead -> {
                        bean.shake = time
                    }

                    DetectAction.Nod -> {
                        bean.nod = time
                    }

                    DetectAction.Blink -> {
                        bean.blink = time
                    }

                    else -> {}
                }
            }

            override fun report() {
                EventReporter.report(
                    _mActivity.applicationContext,
                    "attendance_action_time",
                    Bundle().apply { putString("attendance_detail", Gson().toJson(bean)) }
                )

            }
        })
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_distinguish
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        _title.back.setOnClickListener {
            // With no earlier fragment in this stack, the whole activity closes instead of
            // popping.
            if (preFragment == null) {
                _mActivity.finish()
            } else {
                pop()
            }
        }

        initListener()
        // Leads to requestCamera once permission is available.
        requestCameraWithPermissionCheck()
    }

    /**
     * A subclass may override this. By default it shows the confirm dialog only when a save has
     * set imagePath.
     */
    protected open fun detectDone() {
        if (imagePath != null) {
            showConfirmImageDialog()
        }
    }

    // return true if open
    private fun openMileageReport(): Boolean {
        // Needs attendanceBody already built by create, because it is serialised with !!. Opening
        // the report finishes this activity, so the caller must not submit afterwards.
        val att = mAttendance
        if (att != null && att.mileage_record_enabled) {
            val bundle = Bundle()
            bundle.putSerializable("attendance", attendanceBody!!)
            requireActivity().startActivity<BackYardShellActivity>(
                "fragment_class_name" to OdometerReportFragment::class.java.canonicalName,
                "params" to bundle
            )
            _mActivity.finish()
            return true
        }
        return false
    }

    /**
     * Records a successful punch in the NOT_AUDIT preferences file, and only when mType is 1.
     */
    private fun markPunchSuccess() {
        if (mType == 1) {
            AppContext.applicationContext().getSharedPreferences(NOT_AUDIT, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_ON_DUTY_PUNCH_SUCCESS, true).apply()
        }
    }

    /**
     * Returns false when there is no attendance data or fleet driving is disabled. Otherwise it
     * opens the check page, for example ending in #/condition?clockType=1&attendanceDate=d for
     * arguments 1 and d, and waits for REQUEST_VEHICLE_CHECK.
     */
    private fun startVehicleCheck(clockType: Int, attendanceDate: String): Boolean {
        val att = mAttendance
        if (att == null || !att.fleet_driver_enabled) return false
        val fragment = VehicleCheckFragment()
        fragment.url = fetchCallUrl(false, "vehicle_check") + "#/condition?clockType=$clockType&attendanceDate=$attendanceDate"
        fragment.withTitleBack = false
        startForResult(fragment, REQUEST_VEHICLE_CHECK)
        return true
    }

    /**
     * Builds the body and then routes it. It goes to the vehicle check first, to the odometer
     * report if no vehicle check applies, or straight to the view model. When routed elsewhere,
     * the loading indicator and any passed dialog are closed here.
     */
    protected fun create(attendanceBizType: Int, clockType: Int, attendanceDate: String, latitude: Double, longitude: Double, remark: String = "", object_key: String, dialog: DialogFragment? = null) {
        attendanceBody = AttendanceBody(
            attendanceBizType,
            clockType,
            attendanceDate,
            (System.currentTimeMillis() / 1000).toString(),
            latitude,
            longitude,
            remark,
            if(AttendanceServiceImplHelper.attendanceService.isKit()) mIsAllows else null,
            object_key
        )
        // Short-circuit: the odometer report is only tried when no vehicle check started; after a
        // vehicle check it is tried in onFragmentResult instead.
        if(startVehicleCheck(attendanceBizType, attendanceDate) || openMileageReport()) {
            dismissLoading()
            dialog?.dismiss()
        } else {
            mViewModel.attendance(attendanceBody!!)
        }

    }

    private fun showConfirmImageDialog() {
        var confirmDialog: Dialog? = null
        confirmDialog = requireActivity().alert {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_distinguish_confirm, null)
            val uri = Uri.Builder()
                    .scheme("file")
                    .path(imagePath).build()
            val pipeline = Fresco.getImagePipeline()
            // The file name never changes, so without eviction Fresco could show a previous
            // capture cached under the same URI.
            pipeline.evictFromCache(uri)
            view.findViewById<SimpleDraweeView>(R.id.image).setImageURI(uri)
            view.findViewById<Button>(R.id._try_again).setOnClickListener {
                confirmDialog?.dismiss()
                _firePreview.onResume()
                // Clicking the clock-out button runs its listener from startFaceVerify, which
                // restarts detection; the old file is then deleted.
                _clock_out.performClick()
                val file = File(imagePath)
                if(file.exists()) {
                    file.delete()
                }
            }
            view.findViewById<Button>(R.id._confirm).setOnClickListener {
                confirmDialog?.dismiss()
                // Upload only when both the name and the path are non-empty; otherwise the dialog
                // just closes with nothing in progress.
                if(generateFileName().isNotEmpty() && !imagePath.isNullOrEmpty()) {
                    showLoading()
                    mViewModel.uploadPhoto(generateFileName(), imagePath!!)
                }
            }
            customView = view
        }.show() as Dialog
        // Not cancelable, so the user must either retry or confirm.
        confirmDialog.setCancelable(false)
    }

    private fun startFaceVerify() {
        initBiz()
        // Detection starts only on tap; the button hides itself so it cannot be started twice
        // until a retry clicks it again.
        _clock_out.setOnClickListener {
            _tips.text =
                getString(R.string.please_attention)
            _tips.visibility = View.INVISIBLE
            _clock_out.visibility = View.GONE
            _firePreview.startVerify()
        }
    }

    override fun onResume() {
        _firePreview.onResume()
        super.onResume()
    }

    override fun onPause() {
        _firePreview.onPause()
        super.onPause()
    }

    /**
     * Shared at activity scope, so results and the stored upload key survive across this
     * fragment's dialogs.
     */
    protected val mViewModel by activityViewModels<AttendanceViewModel>()

    private fun initListener() {
        // A null key means the upload gave nothing usable and the screen closes. Otherwise the
        // same key fills both image fields of the verify request.
        mViewModel.uploadPhotoKeyResult.observe(this@DistinguishFragment, EventObserver {
            if (it == null) {
                dismissLoading()
                pop()
            } else {
                mViewModel.imageVerify(ImageVerifyBody(it, it, mType, mAttendance?.attendance_date))
            }
        })
        mViewModel.imageVerifyResult.observe(this@DistinguishFragment, EventObserver {
            it.onSuccess {
                SoundPlayer.play(_mActivity, R.raw.verify_success) {}
                // Business trips are checked before outside punches. Both reuse the upload key
                // through peekContent, which reads it without consuming the event, and both go
                // through the reason dialog instead of submitting.
                if (mAttendance?.is_on_business == true) {
                    dismissLoading()
                    (mViewModel.uploadPhotoKeyResult.value?.peekContent())?.let { objectKey ->
                        outSideDialog(objectKey, true)
                    }
                } else if(isOutSide) {
                    dismissLoading()
                    val key = mViewModel.uploadPhotoKeyResult.value?.peekContent()
                    if(key != null) {
                        outSideDialog(key, false)
                    }
                } else {
                    // Plain punch: submitted at once with an empty remark. It falls back to an
                    // empty key if none is stored.
                    create(mType, injectIfNeeded(), mDate, mDistinguishLocation!!.mLatitude.toDouble(), mDistinguishLocation!!.mLongitude.toDouble(), "", mViewModel.uploadPhotoKeyResult.value?.peekContent() ?: "", null)
                }
            }.onFail { data ->
                dismissLoading()
                SoundPlayer.play(_mActivity, R.raw.verify_fail) {}
                var failDialog: DialogInterface? = null
                // Shows the server message, or an empty text when it has none; confirming closes
                // this screen.
                failDialog = requireActivity().alert {
                    val view = LinearLayout.inflate(_mActivity, R.layout.view_face_verify_fail_layout, null)
                    view.findViewById<TextView>(R.id.failContent).apply {
                        text = data?.message ?: ""
                    }
                    view.findViewById<TextView>(R.id._confirm).setOnClickListener {
                        failDialog?.dismiss()
                        pop()
                    }
                    customView = view
                }.show()
            }.onError {
                dismissLoading()
                pop()
            }
        })

        mViewModel.attendanceResult.observe(this@DistinguishFragment, EventObserver {
            // Loading is dismissed through onResponse before the success branch. Success records
            // the punch and shows the countdown dialog, while fail or error simply pop.
            it.onResponse { dismissLoading() }.onSuccess {
                markPunchSuccess()
                showSuccessDialog()
            }.onFail { pop() }
                    .onError { pop() }
        })
    }

    private fun outSideDialog(object_key: String, isOnBusiness: Boolean) {
        // Both branches configure a dialog the same way and differ only in the dialog class. The
        // mark is shown only for outside punches, while title and tips follow
        // mAttendance.is_on_business.
        requireGmsHms(
            onGmsAvailable = {
                val dialog = LocationDialog()
                dialog.setMLocation(mDistinguishLocation)
                dialog.setMIsShowMark(!isOnBusiness)
                dialog.setMTips(if (mAttendance?.is_on_business == true)
                    getString(R.string.attendance_of_your_business) else getString(R.string.outside_punch_tips))
                dialog.setMTitle(if (mAttendance?.is_on_business == true)
                    getString(R.string.business_trip_registration) else getString(R.string.outside_punch))
                dialog.setMCancelClick {
                    // Cancelling abandons the punch by closing the activity.
                    _mActivity.finish()
                }
                dialog.setMConfirmClick {
                    // On business, an empty reason is accepted; for outside punches, an empty
                    // reason returns early and leaves the dialog open.
                    if (mAttendance?.is_on_business == true) {
                        create(mType, injectIfNeeded(), mDate, mDistinguishLocation!!.mLatitude.toDouble(), mDistinguishLocation!!.mLongitude.toDouble(), dialog.view!!.findViewById<EditText>(R.id._outside_reason).text.toString(), object_key, dialog)
                    } else {
                        val reason = dialog.view!!.findViewById<EditText>(R.id._outside_reason)
                        if (TextUtils.isEmpty(reason?.text)) {
                            return@setMConfirmClick
                        } else {
                            create(mType, injectIfNeeded(), mDate, mDistinguishLocation!!.mLatitude.toDouble(), mDistinguishLocation!!.mLongitude.toDouble(), dialog.view!!.findViewById<EditText>(R.id._outside_reason).text.toString(), object_key, dialog)
                        }
                    }
                    // The dialog is passed to create as well, so it is also dismissed there when
                    // the flow moves to the vehicle check or odometer report.
                    dialog.dismiss()
                }
                dialog.show(childFragmentManager, "dialog_fragment")
            },
            onHmsAvailable = {
                val dialog = OutsideLocationDialog()
                dialog.setMLocation(mDistinguishLocation)
                dialog.setMIsShowMark(!isOnBusiness)
                dialog.setMTips(if (mAttendance?.is_on_business == true)
                    getString(R.string.attendance_of_your_business) else getString(R.string.outside_punch_tips))
                dialog.setMTitle(if (mAttendance?.is_on_business == true)
                    getString(R.string.business_trip_registration) else getString(R.string.outside_punch))
                dialog.setMCancelClick {
                    // Same abandon behaviour as the other dialog class.
                    _mActivity.finish()
                }
                dialog.setMConfirmClick {
                    // Same reason rule as the other branch: required only when not on business.
                    if (mAttendance?.is_on_business == true) {
                        create(mType, injectIfNeeded(), mDate, mDistinguishLocation!!.mLatitude.toDouble(), mDistinguishLocation!!.mLongitude.toDouble(), dialog.view!!.findViewById<EditText>(R.id._outside_reason).text.toString(), object_key, dialog)
                    } else {
                        val reason = dialog.view!!.findViewById<EditText>(R.id._outside_reason)
                        if (TextUtils.isEmpty(reason?.text)) {
                            return@setMConfirmClick
                        } else {
                            create(mType, injectIfNeeded(), mDate, mDistinguishLocation!!.mLatitude.toDouble(), mDistinguishLocation!!.mLongitude.toDouble(), dialog.view!!.findViewById<EditText>(R.id._outside_reason).text.toString(), object_key, dialog)
                        }
                    }
                    // Reached only after create has run.
                    dialog.dismiss()
                }
                dialog.show(childFragmentManager, "dialog_fragment")
            }
        )
    }


    /**
     * Shows the punch time as HH:mm, for example 09:05. A timer then ticks every second to update
     * the close label and, once count reaches zero, closes the dialog and finishes the activity;
     * tapping close does the same at once.
     */
    private fun showSuccessDialog() {
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            val view = LayoutInflater.from(context).inflate(R.layout.dialog_attendance_success, null)
            val format = SimpleDateFormat("HH:mm")
            val date = Date(System.currentTimeMillis())
            view.findViewById<TextView>(R.id._tips_success).text = getString(R.string.identify_success) + " " + format.format(date) + " "
            // Any earlier countdown is stopped so only one timer drives the dialog.
            dialogTimer?.cancel()
            dialogTimer = Timer()
            val closeText = view.findViewById<TextView>(R.id._close)

            var count = 3 // 你想要倒数的时间
            dialogTimer?.schedule(object : TimerTask() {
                override fun run() {
                    // The timer thread cannot touch views, so text updates are posted to the UI
                    // thread and skipped once the activity is finishing or the fragment is
                    // detached.
                    if (!isDetached && _mActivity != null && !_mActivity!!.isFinishing) {
                        _mActivity!!.runOnUiThread {
                            closeText.setText(getString(R.string.i_know) + "($count s)")
                            count--;
                        }
                    }
                    if (!isDetached && _mActivity != null && !_mActivity!!.isFinishing && count <= 0) {
                        dialog?.dismiss()
                        dialogTimer?.cancel()
                        _mActivity.finish()
                    }

                }
            }, 0, 1000)
            view.findViewById<Button>(R.id._close).setOnClickListener {
                dialog?.dismiss()
                dialogTimer?.cancel()
                _mActivity.finish()
            }
            customView = view
        }.show()
        (dialog as? AlertDialog)?.let {
            it.setCancelable(false)
            it.setCanceledOnTouchOutside(false)
        }

    }
}
