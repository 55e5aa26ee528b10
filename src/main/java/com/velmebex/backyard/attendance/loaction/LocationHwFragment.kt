/*
 * Shows a Huawei map with the device position and the store area, decides whether a clock-in or
 * clock-out happens inside the allowed range, and then hands off to DistinguishFragment or
 * DistinguishOutsideFragment. onViewPrepared reads the arguments and calls initListener, which
 * registers the click handlers and the status observer. The location permission flow then leads
 * through getLocation to onMapReady, and startLocating registers one location callback. Each fix
 * moves the camera and requests attendance status from the shared view model; the observer draws
 * the store marker and circle, computes the distance and enables the clock button. Updates stop in
 * onStop and restart from onResume.
 */
package com.velmebex.backyard.attendance.loaction

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Paint
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.CycleInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.activityViewModels
import com.velmebex.backyard.attendance.AttendanceViewModel
import com.velmebex.backyard.attendance.DistinguishFragment
import com.velmebex.backyard.attendance.DistinguishOutsideFragment
import com.velmebex.backyard.attendance.R
import com.velmebex.core.app.AppContext
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.onSuccess
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.core.device.DeviceInfo
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.impl.AttendanceServiceImplHelper
import com.velmebex.widget.input.DensityUtils
import com.velmebex.widget.titlebar.TitleBar
import com.huawei.hms.location.LocationAvailability
import com.huawei.hms.location.LocationResult
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.OnMapReadyCallback
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.Circle
import com.huawei.hms.maps.model.CircleOptions
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.Marker
import com.huawei.hms.maps.model.MarkerOptions
import dagger.hilt.android.AndroidEntryPoint
import java.util.Date
import kotlinx.android.synthetic.main.fragment_location_hw.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

/**
 * The fragment is its own map-ready callback and info-window adapter; PermissionsDispatcher
 * generates the WithPermissionCheck helpers and the result dispatcher used below.
 */
@RuntimePermissions
@AndroidEntryPoint
class LocationHwFragment : BaseAttendanceFragment(),
    OnMapReadyCallback,
    HuaweiMap.InfoWindowAdapter {
    /**
     * Created on the first mock fix and reused afterwards, so repeated mock fixes show this one
     * dialog instead of stacking new ones.
     */
    private var mockLocationDialog: AlertDialog? = null

    companion object {
        /**
         * Values of mFromType; any value other than CLOCK_IN gets the clock-out button text in
         * onViewPrepared.
         */
        const val CLOCK_IN = 1
        const val CLOCK_OUT = 2
        private const val TAG = "LocationFragment"
        /**
         * Sentinel for a missing coordinate; 200 lies outside both latitude (±90) and longitude
         * (±180), so it cannot equal a real position. A missing store_lat or store_lng becomes
         * this value and is checked before any distance is computed.
         */
        const val DEFAULT_COORDINATE = 200.0
        private const val LOCATION_INTERVAL_MS = (5 * 1000).toLong()
        private const val LOCATION_FASTEST_INTERVAL_MS = (2.5 * 1000).toLong()
        private const val LOCATION_MAX_WAIT_MS = (10 * 1000).toLong()

        /**
         * Argument keys read in onViewPrepared; the range is read as a Double, the record as a
         * Parcelable, the type as an Int and the flag as a Boolean.
         */
        const val KEY_DISTANCE_LIMIT = "DISTANCE_LIMIT"
        const val KEY_WORKER_PARAMS = "WORKER_PARAMS"
        const val KEY_IS_ALLOW = "IS_ALLOW"
        const val KEY_CLOCK_TYPE = "CLOCK_TYPE"

    }

    /**
     * Built by the first startLocating that has a ready map and reused on later calls, so onStop
     * stops the same instance that was started.
     */
    private var locationCallback: HuaweiLocationCallback? = null


    /**
     * Latest non-mock fix, kept as strings; toAttendance passes it on, and it stays null until the
     * first real fix arrives.
     */
    private var currentLocation: NowLocation? = null
    private var myPositionMarker: Marker? = null
    private var companyMarker: Marker? = null
    private var rangeCircle: Circle? = null
    private var mapFragment: SupportMapFragment? = null
    private var mMap: HuaweiMap? = null
    var companyLatLng: LatLng? = null
    /**
     * Allowed radius in meters, compared with the meter distance from Location.distanceBetween and
     * used as the circle radius. It starts from the arguments and is replaced by attendance_range
     * (default 100) on each status result with valid store coordinates.
     */
    var mDistanceLimit = 0.0
    /**
     * Record from the arguments; when absent it is filled from the first status result that yields
     * a distance, and the clock button ignores taps while it is null.
     */
    var workParams: WorkAttendance? = null
    var mFromType = 0
    var mIsAllow: Boolean? = null

    /**
     * Scoped to the host activity, so the status result observed here is shared with the
     * activity's other fragments.
     */
    private val mViewModel: AttendanceViewModel by activityViewModels()


    private val defaultZoom = 17

    private var infoWindowView: View? = null
    /**
     * -1 means no distance has been computed; the button rules treat it as not ready, and it stays
     * -1 while the store coordinates are missing.
     */
    var mDistance = -1f

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the grant results to the generated dispatcher, which then calls toAttendance or
        // the denied and never-ask handlers; without this call those handlers never run.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * Reads mFromType and workParams, so it must run after onViewPrepared has read the arguments.
     */
    private fun initListener() {
        _title.back.setOnClickListener {
            _mActivity.finish()
        }
        // The confirmation text is fixed here from the argument record; a workParams filled later
        // by the observer does not change it. An empty ref sends the click straight to the
        // permission check.
        var ref = SpannableString("")
        val attendance = workParams
        if (mFromType == CLOCK_IN) {
            val string = getString(R.string.confirm_clock_msg)
            val tx = SpannableString(string)
            ref = tx
            // Underlines the first occurrence of the clock-in word in the message; a word at index
            // 10 with length 4 gets the span [10, 14).
            tx.setSpan(
                UnderlineSpan(),
                string.indexOf(getString(R.string.clock_in_word)),
                string.indexOf(getString(R.string.clock_in_word)) + getString(R.string.clock_in_word).length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else if (mFromType == CLOCK_OUT && attendance != null && attendance.click_in == 1) {
            // When click_in is 1, a clock-out always asks with this text and the 4-hour check
            // below is not reached.
            ref = SpannableString(getString(R.string.unclock_in_confirm_out))
        } else if (mFromType == CLOCK_OUT){
            // started_at is in seconds and Date().time in milliseconds, hence the * 1000; the
            // limit 4 * 60 * 60 * 1000 = 14,400,000 ms (4 hours). Without workParams the check is
            // skipped.
            if (attendance != null && Date().time - attendance.started_at.toLong() * 1000 < 4 * 60 * 60 * 1000)
                ref = SpannableString(getString(R.string.less_than_4_))
        }
        // The listener captures ref. The dialog's confirm button and the empty-message path both
        // lead to the same permission-checked call; cancel only closes the dialog.
        _to_attendance.setOnClickListener {
            if (workParams == null) return@setOnClickListener
            if (TextUtils.isEmpty(ref)) {
                toAttendanceWithPermissionCheck()
            } else{
                requireActivity().alert {
                    message = ref
                    positiveButton(getString(R.string.confirm)) {
                        toAttendanceWithPermissionCheck()

                    }
                    negativeButton(getString(R.string.cancel)) {

                    }
                }.show()
            }
        }
        // Adds underline to the existing paint flags without clearing the others.
        _feedback.paint.flags = _feedback.paint.flags or Paint.UNDERLINE_TEXT_FLAG
        _feedback.paint.isAntiAlias = true
        _feedback.setOnClickListener {
            // Opens the feedback page in the web activity by appending a hash route to the app
            // host URL.
            requireActivity().startActivity<FlashWebActivity>(
                FlashWebActivity.WEB_PARAM_URL to "${AppContext.appConfig().getAppHostUrl(false)}#/FeedBack/calendar"
            )
        }

        // Runs for each status result requested by the location callback, so every new fix
        // recomputes the distance, redraws the store area and re-evaluates the button.
        mViewModel.attendanceStatusResult.observe(this, EventObserver { it ->
            it.onSuccess {
                // A null store_lat gives 200.0, so the text shows abnormal_punch, the area is not
                // redrawn and mDistance keeps its previous value.
                val storeLat = it.data.store_lat?.toDouble() ?: DEFAULT_COORDINATE
                val storeLng = it.data.store_lng?.toDouble() ?: DEFAULT_COORDINATE
                companyLatLng = LatLng(storeLat, storeLng)
                // 设置公司坐标

                if (storeLat == DEFAULT_COORDINATE ||
                    storeLng == DEFAULT_COORDINATE
                ) {
                    _distance.text = getString(R.string.abnormal_punch)
                } else {
                    mDistanceLimit = it.data.attendance_range?.toDouble() ?: 100.0
                    // 绘制公司区域
                    drawCompanyArea()

                    // 设置距离
                    if (currentLocation != null &&
                        currentLocation?.mLatitude?.toDouble() != DEFAULT_COORDINATE &&
                        currentLocation?.mLongitude?.toDouble() != DEFAULT_COORDINATE
                    ) {
                        // Only results[0], the distance in meters, is used; the other two slots
                        // receive bearings.
                        val results = floatArrayOf(0f, 0f, 0f)
                        Location.distanceBetween(
                            currentLocation!!.mLatitude!!.toDouble(),
                            currentLocation!!.mLongitude!!.toDouble(),
                            companyLatLng!!.latitude,
                            companyLatLng!!.longitude,
                            results
                        )
                        if (workParams == null) {
                            workParams = it.data
                        }
                        // 距离限制
                        mDistance = results[0]
                        // The range includes its border: with a 100 m limit, 100.0 m is normal and
                        // 100.5 m abnormal. The marker title must equal one of these strings,
                        // because getInfoWindow picks its content by comparing them.
                        _distance.text =
                            if (mDistance > mDistanceLimit) {
                                getString(R.string.abnormal_punch)
                            } else {
                                getString(R.string.normal_punch)
                            }
                        myPositionMarker?.title = _distance.text.toString()
                        myPositionMarker?.showInfoWindow()
                    }


                }
                // A business-trip record always enables the button. If out-of-range punching is
                // not allowed, the button needs a computed distance within the limit: 80 m with a
                // 100 m limit enables it, while -1 keeps it off. The notice appears when the
                // button is off and isKit() is true. If out-of-range punching is allowed, any
                // computed distance enables the button.
                if (workParams?.is_on_business == true) {
                    _to_attendance.isEnabled = true
                } else if (!AttendanceServiceImplHelper.attendanceService.isOutPunchAllowed()) {
                    _to_attendance.isEnabled = mDistance <= mDistanceLimit && mDistance != -1f
                    if (!_to_attendance.isEnabled && AttendanceServiceImplHelper.attendanceService.isKit()) {
                        _distance_notice.visibility = View.VISIBLE
                    } else {
                        _distance_notice.visibility = View.GONE
                    }
                } else {
                    _to_attendance.isEnabled = mDistance != -1f
                }
            }
        })

    }

    /**
     * 绘制公司区域
     */
    internal fun drawCompanyArea() {
        // Skips drawing once the fragment is detached or its activity is finishing, because the
        // resources and the map would be used after the screen is gone.
        if (isDetached || _mActivity == null || _mActivity!!.isFinishing) {
            return
        }
        // 销毁Marker
        companyMarker?.remove()
        // 设置公司坐标
        companyLatLng?.let {
            // The old marker is removed first, so repeated status results leave one store marker;
            // before the map is ready the marker stays null.
            companyMarker = mMap?.addMarker(
                MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.company_position))
                    .position(it)
            )
        }
        // The circle is replaced the same way; its radius is the current mDistanceLimit in meters,
        // and the stroke width is converted from 1 dp.
        rangeCircle?.remove()
        rangeCircle = mMap?.addCircle(
            CircleOptions()
                .center(companyLatLng)
                .radius(mDistanceLimit)
                .strokeColor(resources.getColor(R.color.color_099d))
                .strokeWidth(DensityUtils.getDp(1f))
                .fillColor(resources.getColor(R.color.color_DDFA_20))
        )
    }

    /**
     * 定位移动
     */
    private fun startLocating() {
        // Does nothing until both the map and the placeholder pin exist; onResume may call this
        // before onMapReady, which then calls it again.
        if (mMap != null && view?.findViewById<ImageView>(R.id._mapMarkerView) != null) {
            requireView().findViewById<ImageView>(R.id._mapMarkerView).visibility = View.VISIBLE
            // Pulses the placeholder pin: 1000 cycles over 1,200,000 ms (20 minutes), so each
            // bounce lasts 1.2 seconds. The pin is hidden once a real marker is placed.
            requireView().findViewById<ImageView>(R.id._mapMarkerView).animate()
                .scaleX(1.1f).scaleY(1.1f).translationY(-40f).setDuration(1200 * 1000.toLong())
                .setInterpolator(CycleInterpolator(1000f)).start()

            // After every camera move settles, the position marker is rebuilt at currentLocation,
            // so each moveCamera from a new fix yields one fresh marker. The old marker is removed
            // even when no fix exists yet.
            mMap?.setOnCameraIdleListener(object : HuaweiMap.OnCameraIdleListener {
                override fun onCameraIdle() {
                    myPositionMarker?.remove()

                    if (currentLocation != null) {
                        // Stops when the fragment has lost its context, because getString and the
                        // resources below need one.
                        context ?: return
                        view?.findViewById<ImageView>(R.id._mapMarkerView)?.visibility = View.INVISIBLE
                        myPositionMarker = mMap?.addMarker(
                            MarkerOptions().icon(
                                BitmapDescriptorFactory.fromResource(R.drawable.myposition)
                            )
                                .position(
                                    LatLng(
                                        currentLocation?.mLatitude?.toDouble() ?: DEFAULT_COORDINATE,
                                        currentLocation?.mLongitude?.toDouble() ?: DEFAULT_COORDINATE
                                    )
                                )
                        )
                        // Uses the distance from the last status result; with mDistance still -1
                        // this gives normal_punch.
                        myPositionMarker?.title = if (mDistance > mDistanceLimit) {
                            getString(R.string.abnormal_punch).toString()
                        } else {
                            getString(R.string.normal_punch)
                        }
                        myPositionMarker?.showInfoWindow()
                    }

                }
            })

            // Re-registers the existing callback instead of building a second one.
            if (locationCallback != null)
                LocationTracker().startLocationUpdate(_mActivity, locationCallback!!)
            else {
                locationCallback = object : HuaweiLocationCallback() {
                    override fun onLocationFail() {

                    }

                    override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                        super.onLocationAvailability(locationAvailability)
                    }

                    override fun onLocationResult(locationResult: LocationResult?) {
                        super.onLocationResult(locationResult)
                        val locations = locationResult?.locations
                        // A null or empty batch is ignored; only the first location in it is used.
                        if (locations.isNullOrEmpty()) return
                        val location = locations[0]
                        if (location != null) {
                            // A mock fix is neither stored nor sent; it shows a non-cancelable
                            // dialog whose confirm button closes the activity. The _distance check
                            // skips this once the view is gone.
                            if (isMockLocation(location) && _distance != null) {
                                if (mockLocationDialog == null) {
                                    mockLocationDialog = requireActivity().alert {
                                        message = getString(R.string.exceptional_location)
                                        positiveButton(getString(R.string.confirm)) { _mActivity.finish() }
                                    }.build() as AlertDialog
                                    mockLocationDialog!!.setCancelable(false)
                                }
                                // Calls show() only when the dialog is hidden, so a stream of mock
                                // fixes does not re-show an open dialog.
                                if (mockLocationDialog != null && !mockLocationDialog!!.isShowing) {
                                    mockLocationDialog!!.show()
                                }
                            } else {
                                println(
                                    "==========LocationFragment  is prepare ..latitude..${location.latitude}.....longitude..longitude"
                                )
                                // NowLocation takes longitude first and latitude second.
                                currentLocation =
                                    NowLocation(location.longitude.toString(), location.latitude.toString())
                                // The fix is also persisted under "self_loc". The camera then
                                // centers on it at zoom 17, which fires the idle listener above. A
                                // status request with this position follows, and its result
                                // reaches the observer in initListener.
                                PrefsUtils.saveAnyObject("self_loc", currentLocation)
                                // 移动屏幕中心到当前位置
                                mMap?.moveCamera(
                                    CameraUpdateFactory.newLatLngZoom(
                                        LatLng(
                                            currentLocation?.mLatitude?.toDouble()
                                                ?: DEFAULT_COORDINATE,
                                            currentLocation?.mLongitude?.toDouble()
                                                ?: DEFAULT_COORDINATE
                                        ), defaultZoom.toFloat()
                                    )
                                )
                                // 获取出勤数据
                                mViewModel.attendanceStatus(
                                    currentLocation!!.mLatitude!!.toDouble(),
                                    currentLocation!!.mLongitude!!.toDouble(),
                                    AttendanceServiceImplHelper.attendanceService.isMoreThan8Hours(),
                                    DeviceInfo.getInstance().clientId
                                )
                            }
                        }
                    }
                }
                // The first call registers the newly built callback.
                LocationTracker().startLocationUpdate(_mActivity, locationCallback!!)
            }
        }
    }


    /**
     * 获取位置信息并设置回调函数
     */
    fun getLocation() {
        // If the map child is absent or of another type, the safe cast gives null and onMapReady
        // never runs.
        mapFragment = childFragmentManager.findFragmentById(R.id._map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    /**
     * True only for a non-null location from a mock provider on API 18 or later; on older versions
     * every fix counts as real.
     */
    fun isMockLocation(location: Location?): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 &&
                location != null && location.isFromMockProvider
    }

    /**
     * Each resume clears the button tag and the drawn overlays, which the next fix and status
     * result redraw. Locating restarts unless the host LocationActivity has isToSetting set.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextView>(R.id._to_attendance).tag = null
        companyMarker?.remove()
        rangeCircle?.remove()
        myPositionMarker?.remove()
        (_mActivity as? LocationActivity)?.apply {
            if (!isToSetting) {
                startLocating()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stops updates with the callback started in startLocating, so onResume can restart them.
     */
    override fun onStop() {
        super.onStop()
        locationCallback?.let {
            LocationTracker().stopLocationUpdate(it)
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_location_hw

    /**
     * Missing keys fall back to Bundle defaults: limit 0.0, clock type 0 (shown as clock-out) and
     * allow flag false. initListener follows the argument reads, and the permission check for
     * location comes last.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        arguments?.let {
            mDistanceLimit = it.getDouble(KEY_DISTANCE_LIMIT)
            workParams = it.getParcelable(KEY_WORKER_PARAMS)
            mFromType = it.getInt(KEY_CLOCK_TYPE)
            mIsAllow = it.getBoolean(KEY_IS_ALLOW)

            _date.text = workParams?.attendance_date
            _to_attendance.text = getString(if (mFromType == CLOCK_IN) R.string.clock_in else R.string.clock_out)
        }
        initListener()
        requestLocationWithPermissionCheck()
    }

    /**
     * Reached through the permission check started in onViewPrepared; it only begins loading the
     * map.
     */
    override fun requestLocation() {
        getLocation()
    }

    /**
     * The map is stored before startLocating because that method needs it; the fragment then
     * supplies the info windows for its markers.
     */
    override fun onMapReady(huaweiMap: HuaweiMap) {
        mMap = huaweiMap
        startLocating()
        mMap?.setInfoWindowAdapter(this)
    }

    /**
     * Unused while getInfoWindow returns a view, since the map then uses that view as the whole
     * window.
     */
    override fun getInfoContents(marker: Marker?): View? = null

    override fun getInfoWindow(marker: Marker?): View? {
        val inflater = LayoutInflater.from(_mActivity)
        // The layout is inflated once and reused, so every marker's window shares one view.
        infoWindowView ?: run {
            infoWindowView = inflater.inflate(
                R.layout.map_info, null
            )
        }
        val tv = infoWindowView?.findViewById<TextView>(R.id._title_tips)

        // The title decides the content. An abnormal_punch title shows the text unselected with no
        // icon. Any other title, including the store marker's missing one, shows normal_punch
        // selected with the icon.
        if (marker?.title == _mActivity.getString(R.string.abnormal_punch)) {
            tv?.text = _mActivity.getString(R.string.abnormal_punch)
            tv?.setCompoundDrawables(null, null, null, null)

            tv?.isSelected = false
        } else {
            val drawableRight = _mActivity.resources.getDrawable(R.drawable.yesone)
            tv?.text = _mActivity.getString(R.string.normal_punch)
            // setCompoundDrawables draws nothing for a drawable without bounds, so the bounds are
            // set to its minimum size first.
            drawableRight?.setBounds(0, 0, drawableRight.minimumWidth, drawableRight.minimumHeight)
            tv?.setCompoundDrawables(drawableRight, null, null, null)
            tv?.isSelected = true
        }
        return infoWindowView
    }

    @NeedsPermission(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Runs only after camera and storage are granted, through the generated check behind the clock
     * button. It needs non-null workParams and attendance_date; the click handler already returns
     * while workParams is null.
     */
    fun toAttendance() {
        val attendance = workParams!!
        // original_url true selects DistinguishOutsideFragment. isOutSide is true only when a
        // computed distance exceeds the limit, so -1 counts as inside.
        val fragment = if (attendance.original_url) DistinguishOutsideFragment() else DistinguishFragment()
        fragment.isOutSide = mDistance > mDistanceLimit
        fragment.mDistinguishLocation = currentLocation
        fragment.mType = mFromType
        fragment.mDate = workParams?.attendance_date!!
        fragment.mIsAllows = mIsAllow
        fragment.mAttendance = workParams
        replaceFragment(fragment, true)
    }

    @OnPermissionDenied(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Denial and never-ask-again show the same short toast, and the clock action is not retried.
     */
    fun onCameraPermissionDenied() {
        Toast.makeText(
            requireActivity(),
            getString(R.string.needCameraPermission),
            Toast.LENGTH_SHORT
        ).show()
    }

    @OnNeverAskAgain(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    fun onCameraPermissionNeverAsk() {
        Toast.makeText(
            requireActivity(),
            getString(R.string.needCameraPermission),
            Toast.LENGTH_SHORT
        ).show()
    }
}
