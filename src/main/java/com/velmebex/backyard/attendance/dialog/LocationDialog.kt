/*
 * Shows a non-cancelable dialog with a fixed map preview of a given location, a title, a tips
 * line, an optional reason input, and confirm and cancel actions. The caller sets the public
 * fields before the dialog is shown, because onViewCreated reads them once to fill the views and
 * wire the listeners. A SupportMapFragment is added as a child fragment and loaded asynchronously,
 * and onMapReady then places the marker and camera. Dismissing the dialog removes that child
 * fragment again.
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
import com.velmebex.backyard.attendance.R
import com.velmebex.backyard.attendance.loaction.NowLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions

class LocationDialog: DialogFragment(), OnMapReadyCallback {
    /**
     * Location to mark. When it is null, the map keeps its default camera and gets no marker.
     */
    var mLocation : NowLocation? = null
    var mConfirmClick: View.OnClickListener? = null
    var mCancelClick: View.OnClickListener? = null
    /**
     * Controls the reason EditText and the two labels next to it: true shows them, and false
     * removes them from the layout with GONE.
     */
    var mIsShowMark = true
    var mTitle = ""
    var mTips = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_attendance_outside, null)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Takes the child map fragment out when the dialog goes away; commitAllowingStateLoss lets
        // this run even after the host's state has been saved.
        childFragmentManager.beginTransaction().remove(mapFragment!!).commitAllowingStateLoss()
    }

    private var mapFragment: SupportMapFragment? = null

    /**
     * Map zoom for the camera, converted to float in onMapReady.
     */
    private val ZOOM_LEVEL = 15
    private val TAG ="LocationDialog"


    private lateinit var mMap: GoogleMap

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mLocation?.run {
            mMap.addMarker(
                MarkerOptions().icon(
                    BitmapDescriptorFactory.fromResource(
                        R.drawable.myposition
                    )
                ).position(
                    com.google.android.gms.maps
                        .model.LatLng(this.mLatitude.toDouble(), mLongitude!!.toDouble())
                )
            )
            // Centers the camera on the marker's coordinates at zoom 15, without animation.
            mMap.moveCamera(
                CameraUpdateFactory
                    .newLatLngZoom(
                        com.google.android.gms.maps.model.LatLng(
                            this.mLatitude
                                .toDouble(), mLongitude!!.toDouble()
                        ), ZOOM_LEVEL.toFloat()
                    )
            )
        }
        // Scroll and zoom gestures are turned off, so the map stays a static preview of the point.
        mMap.uiSettings.isScrollGesturesEnabled = false
        mMap.uiSettings.isZoomGesturesEnabled = false

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mapFragment = SupportMapFragment()

        // The new map fragment fills the _dialog_map container, and getMapAsync then calls
        // onMapReady on this dialog once the map is available.
        childFragmentManager.beginTransaction().replace(R.id._dialog_map,
            mapFragment!!
        ).commit()
        mapFragment?.getMapAsync(this)

        requireView().findViewById<TextView>(R.id._cancel).setOnClickListener(mCancelClick)
        requireView().findViewById<TextView>(R.id._confirm).setOnClickListener(mConfirmClick)
        requireView().findViewById<TextView>(R.id._outside_tips).text = mTips
        requireView().findViewById<TextView>(R.id._title_outside).text = mTitle
        requireView().findViewById<EditText>(R.id._outside_reason).visibility = if (mIsShowMark) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textView).visibility = if (mIsShowMark) View.VISIBLE else View.GONE
        requireView().findViewById<TextView>(R.id.textView2).visibility = if (mIsShowMark) View.VISIBLE else View.GONE
        // Because the dialog is not cancelable, back would otherwise do nothing, so this listener
        // routes it to the cancel button instead.
        dialog?.setOnKeyListener(object : DialogInterface.OnKeyListener {

            override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Only the key-up event triggers the cancel click and is consumed, so one
                    // press fires mCancelClick once; key-down falls through.
                    if (event?.action == KeyEvent.ACTION_UP) {
                        // 监听到返回键，进行相应的返回操作
                        requireView().findViewById<TextView>(R.id._cancel).callOnClick()
                        return true
                    } else {
                        return false
                    }
                }
                return false
            }
        })
        // Neither back nor an outside touch closes the dialog on its own.
        dialog?.setCancelable(false)
        dialog?.setCanceledOnTouchOutside(false)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
    }


    override fun onDestroyView() {
        super.onDestroyView()

    }
}
