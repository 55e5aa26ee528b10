/*
 * Base for tab fragments that need fine and coarse location before requestLocation runs. The
 * PermissionsDispatcher annotations pair requestLocation with a denied handler and a
 * never-ask-again handler, and each handler shows a dialog. Dismissing or declining the never-ask
 * dialog leads to the location-required dialog. Only that second dialog reports
 * onAppLocationPermissionDenied to subclasses. The positive button of either dialog opens the app
 * settings page.
 */
package com.velmebex.backyard.attendance.loaction

import android.annotation.SuppressLint
import com.velmebex.backyard.attendance.R
import com.velmebex.core.fragment.BaseTabFragment
import org.jetbrains.anko.alert
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
abstract class RequestLocationFragment : BaseTabFragment() {

    @NeedsPermission(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    )
    abstract fun requestLocation()

    /**
     * Empty by default; called when the location-required dialog is cancelled or declined.
     */
    open fun onAppLocationPermissionDenied() {}
    open fun onDeviceLocationPermissionDenied() {}


    internal fun openLocationRequireDialog() {
        val msg = resources.getString(R.string.location_is_required_tip)
        val cancel = resources.getString(R.string.warning)
        val negative = resources.getString(R.string.deny_location_permission)
        val positive = resources.getString(R.string.open_location_permission)
        // The second argument is the dialog title, here the warning string. Cancelling the dialog
        // is handled the same as pressing the negative button.
        requireActivity().alert(msg, cancel) {
            onCancelled {
                onAppLocationPermissionDenied()
            }
            negativeButton(negative) {
                onAppLocationPermissionDenied()
            }
            positiveButton(positive) {
                // No callback fires here; the outcome returns through onActivityResult with
                // REQUEST_CODE_APP_SETTINGS.
                LocationHelper.startAppSettingPage(_mActivity)
            }
        }.show()
    }

    @OnPermissionDenied(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    )
    fun onLocationPermissionDenied() {
        openLocationRequireDialog()
    }

    @OnNeverAskAgain(
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION
    )
    /**
     * Declining or cancelling this dialog does not end the flow. It opens
     * openLocationRequireDialog, so subclasses hear of the denial only after that second dialog.
     */
    fun onLocationPermissionNeverAsk() {
        val msg = resources.getString(R.string.location_is_required)
        val cancel = resources.getString(R.string.warning)
        val negative = resources.getString(R.string.cancel)
        val positive = resources.getString(R.string.open_location_permission)
        requireActivity().alert(msg, cancel) {
            onCancelled {
                openLocationRequireDialog()
            }
            negativeButton(negative) {
                openLocationRequireDialog()
            }
            positiveButton(positive) {
                LocationHelper.startAppSettingPage(_mActivity)
            }
        }.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Super runs first, then the results reach the two-argument handler for the location
        // permissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }
}
