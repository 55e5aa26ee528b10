/*
 * Shows the device's live position on a Google Map next to the assigned store and its allowed
 * radius, and decides whether the clock-in or clock-out button may be pressed. Control starts in
 * onViewPrepared, which reads the arguments and asks for location permission. That leads through
 * requestLocation and getMapAsync to onMapReady, which starts location updates. Each update stores
 * nowLocation and calls viewModel.attendanceStatus, whose result reaches the observer set up in
 * initListener; there the store position, the radius and the distance are worked out and the
 * button is enabled or disabled. Pressing the button asks for camera and storage permission, then
 * opens a recognition fragment carrying the collected state.
 */
package com.velmebex.backyard.attendance.loaction

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.format.DateUtils
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.animation.CycleInterpolator
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.activityViewModels

import com.velmebex.backyard.attendance.R
import com.velmebex.backyard.attendance.AttendanceViewModel
import com.velmebex.backyard.attendance.DistinguishFragment
import com.velmebex.backyard.attendance.DistinguishOutsideFragment
import com.velmebex.core.app.AppContext
import com.velmebex.core.device.DeviceInfo
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.attendance.data.WorkAttendance
import com.velmebex.express.core.data.EventObserver
import com.velmebex.express.core.onSuccess
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.impl.AttendanceServiceImplHelper
import com.velmebex.widget.input.DensityUtils
import com.velmebex.widget.titlebar.TitleBar
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

import dagger.hilt.android.AndroidEntryPoint

import java.util.Date

import org.jetbrains.anko.alert
import org.jetbrains.anko.startActivity

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

/**
 * RuntimePermissions makes PermissionsDispatcher generate the *WithPermissionCheck calls and the
 * result dispatch used below. The class also serves as the map's InfoWindowAdapter, so every
 * marker's bubble is built by getInfoWindow.
 */
@RuntimePermissions
@AndroidEntryPoint
class LocationFragment : RequestLocationFragment(), OnMapReadyCallback, GoogleMap.InfoWindowAdapter {


    /**
     * Built once on the first mock fix and then reused, so repeated mock updates never stack
     * several dialogs.
     */
    private var locationDialog: AlertDialog? = null
    /**
     * Created on the first call to startLocationTracking and reused afterwards, so onStop stops
     * the same instance that a later restart starts again.
     */
    private var locationCallback: LocationErrorCallback? = null

    /**
     * Last real fix, stored as strings. It stays null until the first non-mock update, and the
     * camera-idle listener and the distance check both skip their work while it is null.
     */
    private var nowLocation: NowLocation? = null
    private var positionMarker: Marker? = null
    private var companyMarker: Marker? = null
    private var radiusCircle: Circle? = null
    companion object {
        const val CLOCK_IN = 1
        const val CLOCK_OUT = 2
        private const val TAG = "LocationFragment"
        /**
         * 200 is outside the valid range of both latitude (±90) and longitude (±180), so it marks
         * a missing coordinate.
         */
        const val INVALID_COORDINATE = 200.0

        /**
         * Passed to LocationHelper as the update interval, so a new fix, and with it a new status
         * request, comes about every 5 seconds.
         */
        private const val LOCATION_INTERVAL: Long = 5000 // in milliseconds
        private const val FASTEST_LOCATION_INTERVAL: Long = 2500
        private const val MAX_LOCATION_WAIT: Long = 10000

        const val ARG_DISTANCE_LIMIT = "DISTANCE_LIMIT"
        const val ARG_WORKER_PARAMS = "WORKER_PARAMS"
        const val ARG_IS_ALLOW = "IS_ALLOW"
        const val ARG_CLOCK_TYPE = "CLOCK_TYPE"
    }
    private var mapFragment: SupportMapFragment? = null
    private var mMap: GoogleMap? = null
    private var storeLatLng: LatLng? = null
    /**
     * Radius in metres. It starts from the argument and is replaced by the server's
     * attendance_range once a status with a valid store position arrives.
     */
    var mDistanceLimit: Double = 0.0
    var workParams: WorkAttendance? = null

    var mFromType = 0
    var mIsAllow: Boolean? = null
    private var infoWindowView: View? = null
    private val viewModel: AttendanceViewModel by activityViewModels()

    private val zoomLevel = 17
    /**
     * -1f means no distance has been computed yet. Every enabling rule below treats it as not
     * ready, and -1 > limit is false, so toAttendance sees it as inside the radius.
     */
    var mDistance = -1f

    override fun getLayoutRes(): Int=R.layout.fragment_location

    /**
     * Bundle getters return defaults when a key is missing: 0.0 for the limit, 0 for the type and
     * false for the flag. A type of 0 matches neither CLOCK_IN nor CLOCK_OUT, so the button gets
     * the clock-out label.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        arguments?.let {
            mDistanceLimit = it.getDouble(ARG_DISTANCE_LIMIT)
            workParams = it.getParcelable(ARG_WORKER_PARAMS)
            mFromType = it.getInt(ARG_CLOCK_TYPE)
            mIsAllow = it.getBoolean(ARG_IS_ALLOW)
            requireView().findViewById<TextView>(R.id._date).text =
                workParams?.attendance_date
            requireView().findViewById<TextView>(R.id._to_attendance).text =
                getString(if (mFromType == CLOCK_IN) R.string.clock_in else R.string.clock_out)
        }
        initListener()
        // Goes through the permission-checked path and ends in requestLocation, so the map and
        // location updates start only after that step.
        requestLocationWithPermissionCheck()
    }


    /**
     * Wires the back, attendance and feedback views and registers the status observer. It has to
     * run after the arguments are read, because the confirm message is chosen from mFromType and
     * workParams at that point and is not re-evaluated later.
     */
    private fun initListener() {
        requireView().findViewById<TitleBar>(R.id._title).back.setOnClickListener {
            _mActivity.finish()

        }
        // An empty message means no confirmation; the attendance click handler tests for this
        // case.
        val spannable =
            SpannableString("")
        var confirmMessage = spannable

        // Underlines the first occurrence of the clock-in word inside the confirm text.
        if (mFromType == CLOCK_IN) {
            val confirmMsg = getString(R.string.confirm_clock_msg)
            confirmMessage = SpannableString(confirmMsg)
            confirmMessage.setSpan(
                UnderlineSpan(),
                confirmMsg.indexOf(getString(R.string.clock_in_word)), confirmMsg.indexOf(
                    getString(R.string.clock_in_word)
                ) + getString(R.string.clock_in_word).length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
        } else if (mFromType == CLOCK_OUT && workParams?.click_in==1) {
            // Chosen for clock-out when click_in is 1; this branch takes priority over the
            // elapsed-time check below.
            confirmMessage =
                SpannableString(getString(R.string.unclock_in_confirm_out))
        } else if (mFromType == CLOCK_OUT && workParams != null && Date().time - workParams!!.started_at.toLong() * 1000 < 4 * 3600 * 1000) {
            // started_at is in seconds and is scaled to milliseconds. For example, a shift started
            // 3 hours ago gives 10,800,000 ms, which is below 14,400,000 (4 hours), so this
            // warning is picked.
            confirmMessage =
                SpannableString(getString(R.string.less_than_4_))
        }

        requireView().findViewById<TextView>(R.id._to_attendance).setOnClickListener {
            // Clicks are ignored until workParams exists; the status observer can fill it in
            // later.
            if (workParams == null) return@setOnClickListener
            // With no message the flow goes straight to the permission check. Otherwise an Anko
            // alert asks first, and only the positive button continues.
            if (TextUtils.isEmpty(confirmMessage)) {
                toAttendanceWithPermissionCheck()
            } else {
                requireActivity().alert {
                    message = confirmMessage
                    positiveButton(getString(R.string.confirm)) { toAttendanceWithPermissionCheck() }
                    negativeButton(getString(R.string.cancel)) {}
                }.show()
            }
        }


        // Adds the underline flag through the paint without clearing the flags already set.
        requireView().findViewById<TextView>(R.id._feedback).paint.apply { flags = flags or Paint.UNDERLINE_TEXT_FLAG } //下划线
        requireView().findViewById<TextView>(R.id._feedback).paint.isAntiAlias = true//抗锯齿

        // Opens the in-app web page built from the configured host URL.
        requireView().findViewById<TextView>(R.id._feedback).setOnClickListener {
            requireActivity().startActivity<FlashWebActivity>(
                FlashWebActivity.WEB_PARAM_URL to  "${AppContext.appConfig().getAppHostUrl(false)}#/FeedBack/calendar"
            )
        }


        // EventObserver delivers each status event once. The code only handles the success case;
        // other results leave the screen as it is.
        viewModel.attendanceStatusResult.observe(this, EventObserver {
            it.onSuccess {
                // A missing store coordinate becomes the 200 marker, which the next check turns
                // into the abnormal label without drawing a radius or computing a distance.
                val storeLat = it.data.store_lat?.toDouble()?: INVALID_COORDINATE
                val storeLng = it.data.store_lng?.toDouble()?: INVALID_COORDINATE
                storeLatLng = LatLng(storeLat, storeLng)

                if (storeLat == INVALID_COORDINATE || storeLng == INVALID_COORDINATE) {
                    requireView().findViewById<TextView>(R.id._distance).text =
                        getString(R.string.abnormal_punch)
                } else {
                    // The server range replaces the limit passed in the arguments and falls back
                    // to 100 m when absent.
                    mDistanceLimit =
                        it.data.attendance_range?.toDouble() ?: 100.0
                    // Redraws the store marker and circle with the radius that was just updated.
                    refreshMapOverlays()
                    if (nowLocation != null && nowLocation?.mLatitude?.toDouble() != INVALID_COORDINATE && nowLocation?.mLongitude?.toDouble() != INVALID_COORDINATE) {
                        val results = floatArrayOf(0f, 0f, 0f)
                        // Writes the metre distance into results[0]; the other two slots receive
                        // bearings, which are not used here.
                        Location.distanceBetween(
                            nowLocation?.mLatitude?.toDouble()!!,
                            nowLocation?.mLongitude?.toDouble()!!,
                            storeLatLng!!.latitude,
                            storeLatLng!!.longitude,
                            results
                        )
                        // Adopts the server's attendance record when none came with the arguments,
                        // which lets the attendance button work.
                        if(workParams==null){
                            workParams=it.data
                        }
                        mDistance = results[0]
                        // For example, with a limit of 100, a distance of 85.3 shows the normal
                        // label and 120.0 shows the abnormal one.
                        requireView().findViewById<TextView>(R.id._distance).text =
                            if (mDistance > mDistanceLimit) getString(R.string.abnormal_punch) else getString(
                                R.string.normal_punch
                            )
                        // Copies the label into the marker title, because getInfoWindow picks its
                        // style by comparing the title text.
                        positionMarker?.title =
                            requireView().findViewById<TextView>(R.id._distance).text.toString()
                        positionMarker?.showInfoWindow()
                    }
                }
                // Business-trip records always enable the button, whatever the distance.
                if (workParams != null && workParams!!.is_on_business) {//外勤
                    requireView().findViewById<TextView>(R.id._to_attendance).isEnabled = true
                } else {
                    // When punching outside the radius is not allowed, the button needs a computed
                    // distance that is inside the limit. For example, a distance of 85 with a
                    // limit of 100 enables it, and -1 disables it.
                    if (!AttendanceServiceImplHelper.attendanceService.isOutPunchAllowed()) {
                        requireView().findViewById<TextView>(R.id._to_attendance).isEnabled =
                            mDistance <= mDistanceLimit && mDistance != -1f
                        // The distance notice is shown only when the button ended up disabled and
                        // isKit() is true.
                        if (!requireView().findViewById<TextView>(R.id._to_attendance).isEnabled &&
                            AttendanceServiceImplHelper.attendanceService.isKit()
                        ) {
                            requireView().findViewById<TextView>(R.id._distance_notice).visibility =
                                View.VISIBLE
                        } else {
                            requireView().findViewById<TextView>(R.id._distance_notice).visibility =
                                View.GONE
                        }
                    } else {
                        // When outside punches are allowed, any computed distance is enough.
                        requireView().findViewById<TextView>(R.id._to_attendance).isEnabled = (mDistance != -1f)
                    }
                }

            }
        })

    }



    @NeedsPermission(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Runs only after the camera and storage permissions are granted. workParams is non-null here
     * because the click handler returns early otherwise. original_url chooses between the two
     * recognition fragments, and both receive the same location, type, date, flag and record.
     */
    fun toAttendance() {
        if(workParams!!.original_url){
            replaceFragment(DistinguishOutsideFragment().apply {
                // True only when a real distance is beyond the radius; the -1 placeholder counts
                // as inside.
                this.isOutSide=mDistance > mDistanceLimit
                this.mDistinguishLocation=nowLocation
                this.mType=mFromType
                this.mDate=workParams?.attendance_date!!
                this.mIsAllows=mIsAllow
                this.mAttendance=workParams
            }, true)
        }else{
            replaceFragment(DistinguishFragment().apply {
                this.isOutSide=mDistance > mDistanceLimit
                this.mDistinguishLocation=nowLocation
                this.mType=mFromType
                this.mDate=workParams?.attendance_date!!
                this.mIsAllows=mIsAllow
                this.mAttendance=workParams
            }, true)
        }

    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the result to the generated dispatcher, which calls toAttendance or one of the
        // denial handlers below.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @OnPermissionDenied(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Called when the permissions are refused; the user only sees a short toast and stays on this
     * screen.
     */
    fun onCameraPermissionDenied() {
        val toast = Toast.makeText(
            requireActivity(),
            getString(R.string.needCameraPermission), Toast.LENGTH_SHORT
        )
        toast.show()
    }

    @OnNeverAskAgain(
        Manifest.permission.CAMERA,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    )
    /**
     * Called when the permissions are permanently refused. It shows the same toast, and no path to
     * system settings is offered.
     */
    fun onCameraPermissionNeverAsk() {
        val toast = Toast.makeText(
            requireActivity(),
            getString(R.string.needCameraPermission), Toast.LENGTH_SHORT
        )
        toast.show()
    }

    /**
     * The permission-gated entry point from the base class. It only starts loading the map, and
     * tracking waits for onMapReady.
     */
    override fun requestLocation() {
        getLocation()
    }

    fun getLocation(){
        // The map comes from the child fragment inside the layout; if it is missing or of another
        // type, getMapAsync is skipped and tracking never starts.
        mapFragment = childFragmentManager.findFragmentById(R.id._map) as? SupportMapFragment
        mapFragment?.getMapAsync(this)
    }

    /**
     * Tracking starts only here, so startLocationTracking can rely on mMap being set.
     */
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        startLocationTracking()
        mMap?.setInfoWindowAdapter(this)
    }

    /**
     * Skipped when the fragment or activity is going away. The old store marker and circle are
     * removed before new ones are added, so repeated status results replace the overlays rather
     * than stacking them.
     */
    private fun refreshMapOverlays() {
        if (isDetached || _mActivity == null || _mActivity.isFinishing) {
            return
        }
        companyMarker?.remove()

        storeLatLng?.let {
            companyMarker = mMap?.addMarker(
                MarkerOptions()

                    .icon(
                        BitmapDescriptorFactory.fromResource(R.drawable.company_position)
                    )
                    .position(it)
            )
        }

        radiusCircle?.remove()
        val geofence = CircleOptions()
            .center(storeLatLng)
            .radius(mDistanceLimit)
            .strokeColor(resources.getColor(R.color.color_099d))
            .strokeWidth(DensityUtils.getDp(1f).toFloat())
            .fillColor(resources.getColor(R.color.color_DDFA_20))
        // The circle radius is in metres, so the drawn area matches the mDistanceLimit used in the
        // distance checks.
        radiusCircle = mMap?.addCircle(geofence)
    }

    /**
     * Clears every overlay. Tracking restarts only when the host is a LocationActivity whose
     * isToSetting is false; with any other host the safe-cast chain yields null and nothing
     * restarts.
     */
    override fun onResume() {
        super.onResume()
        requireView().findViewById<TextView>(R.id._to_attendance).tag=null

        companyMarker?.remove()
        radiusCircle?.remove()
        positionMarker?.remove()
        // Tracking restarts only while the activity is not flagged as going to settings
        val fromLocation:Boolean? = (_mActivity as? LocationActivity)?.isToSetting?.takeIf { !it }
        fromLocation?.let {
            startLocationTracking()
        }
    }
    
    /**
     * Does nothing until the map is ready. It shows a bouncing placeholder pin, replaces it with a
     * real marker once the camera settles on a fix, and subscribes to location updates.
     */
    private fun startLocationTracking() {
      if (mMap != null ) {

          view?.findViewById<ImageView>(R.id._mapMarkerView)?.let {
                val marker = it
                marker.visibility = View.VISIBLE
                // The duration is 20 minutes with 1000 cycles, so each bounce of the placeholder
                // lasts about 1.2 seconds.
                marker.animate()
                    .scaleX(1.1f)
                    .scaleY(1.1f)
                    .translationY(-40f)
                    .setDuration(20 * DateUtils.MINUTE_IN_MILLIS)
                    .setInterpolator(CycleInterpolator(1000f))
                    .start()
              // Every camera stop rebuilds the position marker at the latest fix. Before the first
              // fix nowLocation is null, so the placeholder keeps bouncing.
              mMap?.setOnCameraIdleListener(object : GoogleMap.OnCameraIdleListener {
                  override fun onCameraIdle() {
                      positionMarker?.remove()
                      nowLocation?.let {
                          view?.findViewById<ImageView>(R.id._mapMarkerView)
                              ?.visibility = View.INVISIBLE
                          positionMarker = mMap?.addMarker(
                              MarkerOptions()
                                  .icon(
                                      BitmapDescriptorFactory.fromResource(
                                          R.drawable.myposition
                                      )
                                  )
                                  .position(
                                      LatLng(
                                          it.mLatitude?.toDouble()
                                              ?: INVALID_COORDINATE,
                                          it.mLongitude?.toDouble()
                                              ?: INVALID_COORDINATE
                                      )
                                  )
                          )
                          // The title follows the last computed distance, and the info window
                          // adapter reads it to pick the bubble style.
                          positionMarker?.title =
                              if (mDistance > mDistanceLimit) getString(R.string.abnormal_punch) else getString(
                                  R.string.normal_punch
                              )
                          positionMarker?.showInfoWindow()
                      }
                  }
              })

        // On a restart the existing callback is registered again instead of a new one.
        if(locationCallback!=null){
            LocationHelper.getInstance().startLocationUpdate(_mActivity, locationCallback!!, LOCATION_INTERVAL)
        }else{
           locationCallback = object : LocationErrorCallback() {

                override fun onLocationAvailability(locationAvailability: LocationAvailability?) {
                    super.onLocationAvailability(locationAvailability)
                }

                override fun onLocationResult(locationResult: LocationResult?) {
                    super.onLocationResult(locationResult)
                    locationResult?.let { result ->
                        result.locations?.let { locations ->
                            if (locations.size > 0) {
                                // Only the first location in each batch is used.
                                locations[0]?.let { location ->
                                    if(isMockLocation(location) &&  view?.findViewById<TextView>(
                                            R.id._distance) !=null    ){
                                        if(locationDialog==null){
                                            // The dialog cannot be dismissed, and its only button
                                            // closes the activity, so a mock position blocks
                                            // attendance.
                                            locationDialog=requireActivity().alert {
                                                message = this@LocationFragment.getString(R.string.exceptional_location)
                                                positiveButton(this@LocationFragment.getString(R.string.confirm)) {
                                                    this@LocationFragment._mActivity.finish()
                                                }
                                            }.build() as AlertDialog
                                            locationDialog?.setCancelable(false)
                                        }
                                        if(locationDialog!=null && ! locationDialog!!.isShowing ){
                                            locationDialog?.show()
                                        }


                                    } else{
                                        println("==========LocationFragment  is prepare ..latitude..${location.latitude}.....longitude..longitude")

                            // Arguments are passed as the longitude string followed by the
                            // latitude string.
                            nowLocation = NowLocation(

                                location.longitude.toString(),
                                location.latitude.toString()
                            )
                            // Saves the latest real fix in preferences under "self_loc".
                            PrefsUtils.saveAnyObject("self_loc", nowLocation)

                            // Recentres the map at zoom 17 on every fix, which fires the
                            // camera-idle listener that places the position marker.
                            mMap?.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        nowLocation?.mLatitude?.toDouble() ?: INVALID_COORDINATE,
                                        nowLocation?.mLongitude?.toDouble() ?: INVALID_COORDINATE
                                    ),
                                    zoomLevel.toFloat()
                                )
                            )
                            // Sends the fix to the view model; the reply comes back through the
                            // attendanceStatusResult observer.
                            viewModel.attendanceStatus(
                                 nowLocation?.mLatitude?.toDouble()!!,
                                 nowLocation?.mLongitude?.toDouble()!!,
                                AttendanceServiceImplHelper.attendanceService.isMoreThan8Hours(),
                                DeviceInfo.getInstance().clientId
                            )
                                    }
                                }
                            }
                        }


                    }


                }

                override fun onLocationFail(e: Exception) {

                }

            }


            LocationHelper.getInstance().startLocationUpdate(_mActivity, locationCallback!!, LOCATION_INTERVAL)
        }

            }


        }
    }

    /**
     * Below API 18 the mock flag does not exist, so those devices and null locations always count
     * as real.
     */
    fun isMockLocation(location: Location?):Boolean{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return false
        } else{
            location?.let {
                return  it.isFromMockProvider
            }
        }
        return false

    }

    /**
     * Never consulted, because getInfoWindow never returns null and the map then uses its view for
     * the whole bubble.
     */
    override fun getInfoContents(marker: Marker?): View? {
        return null
    }

    /**
     * One view is inflated lazily and reused for every marker. A title equal to the abnormal text
     * gets the plain style; any other title, including a marker without one, gets the check icon
     * and the selected state.
     */
    override fun getInfoWindow(marker: Marker?): View? {
        val inflater = LayoutInflater.from(_mActivity)
        if (infoWindowView == null) {
            infoWindowView = inflater.inflate(R.layout.map_info, null)
        }

        val titleTips: TextView? = infoWindowView?.findViewById(R.id._title_tips)

        if (marker?.title == _mActivity.getString(R.string.abnormal_punch)) {
            titleTips?.text = _mActivity.getString(R.string.abnormal_punch)
            titleTips?.setCompoundDrawables(null, null, null, null)
            titleTips?.isSelected = false
        } else {
            val drawable: Drawable? = _mActivity.getResources().getDrawable(R.drawable.yesone)
            titleTips?.text = _mActivity.getString(R.string.normal_punch)
            if (drawable != null) {
                // setCompoundDrawables draws the drawable with its current bounds, so the bounds
                // are set before it is attached.
                drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
            }
            titleTips?.setCompoundDrawables(drawable, null, null, null)
            titleTips?.isSelected = true
        }


        return infoWindowView!!
    }

    /**
     * Stops updates while the screen is not visible; onResume, or onMapReady, starts them again
     * with the same callback.
     */
    override fun onStop() {
        super.onStop()
        locationCallback?.let {
            LocationHelper.getInstance().stopLocationUpdate(it)

        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }




}
