/*
 * Shows a non-cancelable dialog with a title, tips text, an optional reason field and a small
 * Huawei map fixed on the current location. The host sets the public fields before the view is
 * created, since onViewCreated reads them once; mLocation is read later, when the map becomes
 * ready. onViewCreated adds a SupportMapFragment to the child fragment manager and requests the
 * map, onMapReady places the marker and locks the camera, and onDismiss removes the map fragment
 * again.
 */
package com.velmebex.backyard.attendance.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.velmebex.backyard.attendance.R
import com.velmebex.backyard.attendance.loaction.NowLocation
import com.huawei.hms.maps.CameraUpdateFactory
import com.huawei.hms.maps.HuaweiMap
import com.huawei.hms.maps.OnMapReadyCallback
import com.huawei.hms.maps.SupportMapFragment
import com.huawei.hms.maps.model.BitmapDescriptorFactory
import com.huawei.hms.maps.model.LatLng
import com.huawei.hms.maps.model.MarkerOptions

class OutsideLocationDialog : DialogFragment(), OnMapReadyCallback {
    /**
     * Camera zoom used when centering on mLocation in onMapReady.
     */
    private val zoomLevel = 15
    private val tag = "LocationDialog"
    var mTips = ""
    var mTitle = ""
    var mIsShowMark = true
    var mLocation: NowLocation? = null
    /**
     * Both listeners receive the clicked button view. The dialog does not dismiss itself on either
     * click, so dismissal is up to them. mCancelClick also runs on Back.
     */
    var mCancelClick: View.OnClickListener? = null
    var mConfirmClick: View.OnClickListener? = null
    private var mapFragment: SupportMapFragment? = null
    /**
     * Assigned only in onMapReady; reading it before then throws.
     */
    private lateinit var map: HuaweiMap

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_attendance_outside_hw, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // commitAllowingStateLoss lets the removal go through even after the host has saved its
        // state, where a plain commit would throw.
        childFragmentManager.beginTransaction().remove(mapFragment as Fragment).commitAllowingStateLoss()
    }

    override fun onMapReady(map: HuaweiMap) {
        this.map = map
        // Without a location the map shows no marker and keeps its default camera.
        mLocation?.let {
            map.addMarker(
                MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.myposition))
                .position(LatLng(it.mLatitude.toDouble(), it.mLongitude.toDouble()))
            )
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(
                LatLng(it.mLatitude.toDouble(), it.mLongitude.toDouble()),
                zoomLevel.toFloat()
            ))
        }
        // With scroll and zoom gestures off, the map stays fixed on the marker as a display-only
        // view.
        map.uiSettings.isScrollGesturesEnabled = false
        map.uiSettings.isZoomGesturesEnabled = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        mapFragment = SupportMapFragment()
        // The transaction is committed asynchronously, and the map itself arrives later through
        // onMapReady.
        childFragmentManager.beginTransaction().replace(R.id._dialog_map, mapFragment!!).commit()
        mapFragment?.getMapAsync(this)
        requireView().findViewById<TextView>(R.id._cancel).setOnClickListener(mCancelClick)
        requireView().findViewById<TextView>(R.id._confirm).setOnClickListener(mConfirmClick)

        requireView().findViewById<TextView>(R.id._outside_tips).text = mTips
        requireView().findViewById<TextView>(R.id._title_outside).text = mTitle
        // When mIsShowMark is false, the reason field is set to GONE, so it takes no space in the
        // layout.
        requireView().findViewById<EditText>(R.id._outside_reason).visibility = if (mIsShowMark) View.VISIBLE else View.GONE

        // Back on key-up is passed to the cancel button's click and consumed, because the dialog
        // cannot be canceled.
        dialog?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event != null && event.action == KeyEvent.ACTION_UP) {
                requireView().findViewById<TextView>(R.id._cancel).callOnClick()
                return@setOnKeyListener true
            }
            false
        }

        dialog?.setCancelable(false)//按返回键不消失
        dialog?.setCanceledOnTouchOutside(false)//点击外层不消失
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)//不显示标题栏
    }
}
