/*
 * Runs the odometer step of an attendance check-in or check-out: the user types a mileage and
 * photographs the odometer, confirms in a dialog, and the reading is sent before the attendance
 * record itself. onViewPrepared takes the AttendanceBody from the arguments, derives mileType from
 * its category, registers observers and calls refreshData; the mile info that comes back goes to
 * loadData, which makes each field editable or read-only depending on which readings the server
 * already holds. The submit button validates input, then either submits attendance at once or goes
 * through showConfirmDialog and SendPhotoNameAction. A successful submitMileageResult sets
 * isCommitted and submits attendance, and attendanceResult then shows a success dialog or reloads.
 */
package com.velmebex.backyard.mileage

import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.text.InputFilter
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.velmebex.backyard.attendance.R.drawable as DrawableIds
import com.velmebex.backyard.attendance.R.layout as LayoutIds
import com.velmebex.backyard.attendance.R.string as StringIds
import com.velmebex.backyard.attendance.R.id as ViewIds
import com.velmebex.backyard.attendance.AttendanceViewModel
import com.velmebex.backyard.ui.LoadingDialog
import com.velmebex.express.attendance.data.AttendanceBody
import com.velmebex.express.driveout.UpLoadFragment
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.odometer.data.ImageKey
import com.velmebex.express.odometer.data.MileData
import com.velmebex.express.odometer.data.OdometerBody
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.addorsub.DecimalInputFilter
import com.google.gson.Gson
import com.lzy.imagepicker.ImagePicker
import java.io.File
import java.util.ArrayList
import java.util.Timer
import kotlinx.android.synthetic.main.fragment_odometer_report.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.okButton

class OdometerReportFragment : UpLoadFragment() {
    companion object {
        /**
         * Passed to takePhoto and matched again in takePhotoResult to decide whether the photo
         * belongs to the start or the end reading view.
         */
        const val requestCodeOdometerPhoto = 1234
        const val requestCodeDownPhoto = 1235
        /**
         * Values of attendance_category; mileTypeOther matches none of the start or end checks in
         * the submit listener or in loadData's inner branches.
         */
        const val mileTypeStart = 1
        const val mileTypeEnd = 2
        const val mileTypeOther = 3
    }
    /**
     * Last mile info from the server; the submit listener reads its start_kilometres and
     * end_kilometres to skip uploading a reading that already exists.
     */
    var mMileData:MileData? = null
    /**
     * Set only when a mileage submit succeeds, and read and cleared by the attendanceResult
     * observer to choose between the success dialog and a reload.
     */
    var isCommitted = false
    var mileType = mileTypeStart
    /**
     * Single photo path for whichever reading mileType selects; both photo request codes and
     * loadData write it.
     */
    private var imagePath: String? = null
    var mBody: AttendanceBody? = null
    /**
     * Both view models are scoped to the activity, so their results are shared with other
     * fragments of the same activity.
     */
    internal val mViewModel: OdometerViewModel by activityViewModels()
    private val attendanceViewModel: AttendanceViewModel by activityViewModels()
    internal lateinit var loadingDialog: LoadingDialog
    override fun getLayoutRes(): Int = LayoutIds.fragment_odometer_report

    override fun onBackPressedSupport(): Boolean {
        // View.callOnClick runs the back button's listener (pop) and returns true when a listener
        // is set, which marks the back press as handled.
        return _title.back.callOnClick()
    }
    var dialogTimer: Timer? = null
    /** The activity field of SupportFragment, readable by this screen's helper classes (CountdownTask, ...). */
    internal val _mActivity get() = super._mActivity


    override fun onDestroy() {
        super.onDestroy()
        dialogTimer?.cancel()
    }
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        _mActivity?.getSharedPreferences("Date", MODE_PRIVATE)
    }
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // When mBody could not be restored, it is rebuilt from JSON under the "Date" key of the
        // "Date" preferences before reloading, so refreshData has an attendance date to query.
        if (mBody == null) {
            val dateStr = _mActivity.getSharedPreferences("Date", MODE_PRIVATE).getString("Date", "")
            mBody = Gson().fromJson(dateStr, AttendanceBody::class.java)
            refreshData()
        }

    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mBody = arguments?.getSerializable("attendance") as AttendanceBody?

        val imagePicker = ImagePicker.getInstance()
        // Set on the shared ImagePicker singleton before any photo can be picked on this screen.
        imagePicker.imageLoader = GlideImageLoader() //设置图片加载器

        // A missing body or category falls back to the start reading.
        mileType = mBody?.attendance_category ?: mileTypeStart
        loadingDialog = LoadingDialog(_mActivity)
        // Not cancelable, so it stays up until one of the result observers dismisses it.
        loadingDialog.setCancelable(false)
        _mile_tips.visibility =if (mileType==mileTypeEnd) View.VISIBLE else View.GONE
        // Observers are registered here, before refreshData, so the mile info result has a
        // receiver when it arrives.
        initListener()
        // On recreation without a restored mBody the reload is left to onViewStateRestored, which
        // rebuilds the body first.
        if (savedInstanceState==null || mBody != null) {
            refreshData()
        }

    }
    internal fun refreshData(changeCar: Boolean = false) {
        loadingDialog.show()
        // An empty date is sent when there is no body; changeCar is passed on to the view model
        // unchanged.
        mViewModel.getMileInfo(mBody?.attendance_date ?: "",changeCar)
    }

    fun showSuccessDialog(){
        // Declared before alert() so the OK lambda, which runs later, can dismiss the dialog
        // assigned by show().
        var dialog : DialogInterface? = null
        dialog = alert(requireActivity()) {
            okButton {
                dialog?.dismiss()
                pop()
            }
        }.show()
        (dialog as? AlertDialog)?.apply {
            setCancelable(false)
            setCanceledOnTouchOutside(false)
        }
    }

    internal fun submitAttendance() {
        mBody?.let { attendanceViewModel.attendance(it) }
    }

    private fun initListener() {
        _title.back.setOnClickListener { pop() }
        _submit_photo.apply {
            setOnClickListener {
                // Checks run in order: typed mileage first, then photo, each only for its own
                // mileType, and the first failure shows a toast and stops.
                if (mileType == mileTypeStart && (_up_NumberInput?.text.toString().isNullOrEmpty())) {
                    val toast: Toast = Toast.makeText(
                        requireActivity(), getString(StringIds.please_input), Toast.LENGTH_SHORT
                    )
                    toast.show()
                    return@setOnClickListener
                }
                if (mileType == mileTypeStart && (TextUtils.isEmpty(imagePath))) {
                    val toast: Toast = Toast.makeText(
                        requireActivity(), getString(StringIds.please_upload_image), Toast.LENGTH_SHORT
                    )
                    toast.show()
                    return@setOnClickListener
                }
                if (mileType == mileTypeEnd && _down_NumberInput?.text.toString().isNullOrEmpty()) {
                    val toast: Toast = Toast.makeText(
                        requireActivity(), getString(StringIds.please_input), Toast.LENGTH_SHORT
                    )
                    toast.show()
                    return@setOnClickListener
                }
                if (mileType == mileTypeEnd && (TextUtils.isEmpty(imagePath))) {
                    val toast: Toast = Toast.makeText(
                        requireActivity(), getString(StringIds.please_upload_image), Toast.LENGTH_SHORT
                    )
                    toast.show()
                    return@setOnClickListener
                }
                // A reading already on the server skips the upload; isCommitted stays false, so a
                // successful attendanceResult calls refreshData(true) instead of showing the
                // success dialog.
                if (mMileData?.start_kilometres != null && mileType == mileTypeStart) {
                    submitAttendance()
                    return@setOnClickListener
                }
                if (mMileData?.end_kilometres != null && mileType == mileTypeEnd) {
                    submitAttendance()
                    return@setOnClickListener
                }
                val path = imagePath
                // Also reached by mileTypeOther, which passed none of the checks above, so a photo
                // is still required before the confirm step.
                if (path.isNullOrEmpty()) {
                    Toast.makeText(requireActivity(), getString(StringIds.please_upload_image), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                sendPhotoNameToService(path)
            }
        }
        // A null mile info only dismisses the loading dialog and leaves the fields as they are.
        mViewModel.getMileInfoResult.observe(this, EventObserver {
            loadingDialog.dismiss()
            if (it != null) {
                loadData(it)
            }
        })
        mViewModel.submitMileageResult.observe(this, EventObserver {
            // A null event value is treated as success; any other value keeps the user on the form
            // with a verification toast.
            if (it == null) {
                isCommitted = true
                submitAttendance()
            } else {
                loadingDialog.dismiss()
                val toast: Toast =
                    Toast.makeText(requireActivity(), getString(StringIds.odometer_mileage_verification), Toast.LENGTH_SHORT)
                toast.show()
            }
        })
        attendanceViewModel.attendanceResult.observe(this, EventObserver {
            loadingDialog.dismiss()
            // Failures only dismiss the loading dialog; isCommitted is cleared after every result,
            // so a stale flag cannot turn a later attendance into a success dialog.
            if (it == null) {
                if (isCommitted) {
                    showSuccessDialog()
                } else {
                    refreshData(true)
                }
            }
            isCommitted = false
        })
    }

    /**
     * 处理里程回报照片
     */
    private fun sendPhotoNameToService(path: String) {
        // The raw typed text is shown in the confirm dialog, not the thousandths value that is
        // later submitted.
        var mile = if (mileType == mileTypeStart) {
            _up_NumberInput.text.toString()
        } else {
            _down_NumberInput.text.toString()
        }
        showConfirmDialog(mile) {
            // SendPhotoNameAction is built with this fragment and the photo path and invoked only
            // when the user confirms.
            SendPhotoNameAction(this, path)()
        }
    }

    /**
     * A mileage that fails to parse has already shown a toast in parseMileage, so nothing is shown
     * or sent here.
     */
    internal fun toSubmitOdometer(path: String) {
        val mile = if (mileType == mileTypeStart) _up_NumberInput else _down_NumberInput
        val milesNumber = parseMileage(mile)
        if (milesNumber != null) {
            loadingDialog.show()
            val imageKeys = ArrayList<ImageKey>()
            imageKeys.add(ImageKey(path))
            val changeCarUse =
                _change_car?.let { if (it.isChecked) 1 else 0 } ?: 0

            val odometerBody = OdometerBody(
                mBody?.attendance_date ?: "", milesNumber, mileType, imageKeys , changeCarUse
            )
            mViewModel.submitMileage(odometerBody)
        }
    }

    /**
     * Mileage is typed in whole units with decimals and sent as a Long in thousandths, rounded
     * to the nearest: "12.34" becomes 12340. Text that is not a number shows a toast and returns
     * null, so nothing is submitted.
     */
    private fun parseMileage(mile:ClearImageEditText):Long?{
        return try {
            // Empty text also throws here and lands in the catch.
            val numMile = mile.text.toString().toDouble()
            Math.round(numMile * 1000)
        } catch (e: Exception) {
            Toast.makeText(requireActivity(), "failed", Toast.LENGTH_SHORT).show()

            null
        }
    }

    override fun chosePhotoResult(uri: String?) {

    }

    override fun takePhotoResult(path: String, requestCode: Int?) {
        // Each code sets the photo in its own view but both overwrite the same imagePath; null or
        // unknown codes are ignored.
        when (requestCode) {
            requestCodeOdometerPhoto -> {
                odometerPhoto.setImageURI(Uri.fromFile(File(path)))
                imagePath = path
            }
            requestCodeDownPhoto -> {
                _down_NumberInput_view.setImageURI(Uri.fromFile(File(path)))
                imagePath = path
            }
            else -> {}
        }
    }
    internal fun loadData(mileData: MileData, changeCar: Boolean = false) {
        // limited_mileage is in thousandths and cut to whole units by integer division, so 450500
        // shows as 450; a null limit shows 450.
        _mile_tips.text = String.format(getString(StringIds.more_than_450_tips),mileData.limited_mileage?.toLong()?.div(1000)?.toString()?:"450")
        this.mMileData = mileData
        // Prefilling the path from the server lets the submit checks pass when the photo already
        // exists there.
        imagePath = if (mileType == mileTypeStart) mileData.start_img else mileData.end_img
        // Branch order matters: a forced car change wins, then a missing start reading, then a
        // missing end reading, and otherwise both readings are shown read-only.
        if (changeCar ) { //强制换车的时候
            bindMileData(mileData, mileType)
            _change_car_group.visibility = View.GONE
        } else if (mileData.start_kilometres == null && mileType == mileTypeStart) {//还没有开始里程的时候
            _down_shadow.visibility = View.VISIBLE
            odometerPhoto?.setOnClickListener {
                takePhoto(requestCodeOdometerPhoto)
            }
            // At most two decimal places and ten characters, matching what parseMileage turns into
            // thousandths.
            _up_NumberInput?.filters = arrayOf(DecimalInputFilter(2),InputFilter.LengthFilter(10))
            _change_car_group.visibility = View.VISIBLE
            _change_car_count.text = String.format(getString(StringIds.use_times_this_month), mileData.change_car_count.toString())
            _change_car?.setOnTouchListener(QuotaTouchListener(mileData, this, changeCar))
        } else if (mileData.end_kilometres == null && mileType == mileTypeEnd) { //开始里程有了，但是下班的里程数还没有
            initOffWorkListener(mileData)
            _change_car_group.visibility = View.GONE
        } else { //都有了的时候
            if (mileType == mileTypeStart && !TextUtils.isEmpty(mileData.start_kilometres)) {
                _down_shadow.visibility = View.VISIBLE
                // Stored thousandths are shown as units: "12340" becomes 12.34.
                _up_NumberInput.setText((mileData.start_kilometres!!.toDouble() / 1000).toString())
                odometerPhoto.isClickable = false

                if (TextUtils.isEmpty(mileData.start_img)) {
                    odometerPhoto.setImageResource(DrawableIds.img)
                } else {
                    odometerPhoto.setImageURI(mileData.start_img)
                }
                _up_NumberInput.setEnabled(false)
                _up_NumberInput.deleteHide()

            }else if(mileType == mileTypeEnd && !TextUtils.isEmpty(mileData.end_kilometres)){
                // Unlike the start case, the shadow is hidden here and the start reading is shown
                // as well, with "—" when it is missing.
                _down_shadow.visibility = View.GONE

                _up_NumberInput.run {
                    if (TextUtils.isEmpty(mileData.start_kilometres)) {
                        setText("—")
                    } else {
                        setText((mileData.start_kilometres!!.toDouble() / 1000).toString())
                    }
                }

                odometerPhoto.isClickable = false
                if (TextUtils.isEmpty(mileData.start_img)) {
                    odometerPhoto.setImageResource(DrawableIds.img)
                } else {
                    odometerPhoto.setImageURI(mileData.start_img)
                }
                _up_NumberInput.setEnabled(false)
                _up_NumberInput.deleteHide()

                _down_NumberInput.setText((mileData.end_kilometres!!.toDouble() / 1000).toString())
                _down_NumberInput_view.isClickable = false

                if (TextUtils.isEmpty(mileData.end_img)) {
                    _down_NumberInput_view.setImageResource(DrawableIds.img)
                } else {
                    _down_NumberInput_view.setImageURI(mileData.end_img)
                }
                _down_NumberInput.setEnabled(false)
                _down_NumberInput.deleteHide()
            }
        }
    }
    /**
     * Makes the form read-only for a forced car change; for the end type it hides submit and shows
     * the day's distance, e.g. end 15340 and start 12340 show 3.0.
     */
    private fun bindMileData(mileData: MileData, mileType: Int) {
        when (mileType) {
            mileTypeStart -> {
                _up_NumberInput.setText(
                    if (TextUtils.isEmpty(mileData.start_kilometres)) "-" else
                        (mileData.start_kilometres!!.toDouble() / 1000).toString()
                )
                _up_NumberInput.deleteHide()
                _up_NumberInput.setEnabled(false)
                odometerPhoto.setImageURI(mileData.start_img)
                odometerPhoto.isClickable = false
            }
            mileTypeEnd -> {
                _up_NumberInput.setText(
                    if (TextUtils.isEmpty(mileData.start_kilometres)) "-" else
                        (mileData.start_kilometres!!.toDouble() / 1000).toString()
                )
                _up_NumberInput.deleteHide()
                _up_NumberInput.setEnabled(false)
                odometerPhoto.setImageURI(mileData.start_img)
                odometerPhoto.isClickable = false
                _change_car_group.visibility = View.GONE


                // The end branch requires end_kilometres to be present; "-" stands in only for a
                // missing start reading.
                _down_NumberInput.setText((mileData.end_kilometres!!.toDouble() / 1000).toString())
                _down_NumberInput.deleteHide()
                _down_NumberInput.setEnabled(false)
                when(TextUtils.isEmpty(mileData.end_img)){
                    true-> _down_NumberInput_view.setImageResource(DrawableIds.img)
                    false->_down_NumberInput_view.setImageURI(mileData.end_img)
                }
                _down_NumberInput_view.isClickable = false
                _down_shadow.visibility = View.GONE
                _submit_photo.visibility = View.INVISIBLE
                _total_mile.visibility = View.VISIBLE
                _total_mile.setText(
                    if (TextUtils.isEmpty(mileData.start_kilometres)) "-" else
                        getString(StringIds.miles_today) + ": " +
                            ((mileData.end_kilometres!!.toDouble() - mileData.start_kilometres!!.toDouble()) / 1000)
                )
            }
        }
    }

    /**
     * Shows the start reading read-only and, when no end reading exists, opens the end photo tap
     * and the decimal-limited end input.
     */
    private fun initOffWorkListener(mileData: MileData) {
        _down_shadow.visibility = View.GONE
        _up_NumberInput.setText(
            if (TextUtils.isEmpty(mileData.start_kilometres)) "—" else
                (mileData.start_kilometres!!.toDouble() / 1000).toString()
        )
        odometerPhoto.isClickable = false
        if (TextUtils.isEmpty(mileData.start_img)) {
            odometerPhoto.setImageResource(DrawableIds.img)
        } else {
            odometerPhoto.setImageURI(mileData.start_img)
        }
        _up_NumberInput.setEnabled(false)
        _up_NumberInput.deleteHide()
        when( mileData.end_kilometres == null ){
            true->{
                _down_NumberInput_view.setOnClickListener {
                    takePhoto(requestCodeDownPhoto)
                }
                _down_NumberInput.filters = arrayOf(DecimalInputFilter(2),InputFilter.LengthFilter(10))
                // The watcher is given an empty callback, so it only acts on the field itself.
                _down_NumberInput.addTextChangedListener(DecimalTextWatcher(_down_NumberInput) {})

            }
            false->{
                _down_NumberInput_view.setImageURI(mileData.end_img)
                _down_NumberInput.setText(
                    (mileData.end_kilometres!!.toDouble() / 1000).toString()
                )
                _down_NumberInput.setEnabled(false)
                _down_NumberInput.deleteHide()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * Inflates a custom layout showing the typed mileage; cancel only dismisses, and confirm runs
     * block before dismissing.
     */
    private fun showConfirmDialog(mile: String, block: () -> Unit) {
        var dialog : DialogInterface? = null
        alert (_mActivity!!) {
            val dialogLayout: View = LayoutInflater.from(this@OdometerReportFragment.context).inflate(LayoutIds.mile_confirm_dialog, null)
            dialogLayout.findViewById<Button>(ViewIds._mile_cancel).apply {
                setOnClickListener {
                    dialog?.dismiss()
                }
            }
            dialogLayout.findViewById<Button>(ViewIds._mile_confrim).apply {
                setOnClickListener {
                    block()
                    dialog?.dismiss()
                }
            }
            dialogLayout.findViewById<TextView>(ViewIds._mile_confrim_num).apply {
                text = mile
            }
            customView = dialogLayout

        }.show().apply {
            // The dialog is assigned after show() returns; the button listeners read it only when
            // tapped, by which time it is set.
            dialog = this
        }
    }
}
