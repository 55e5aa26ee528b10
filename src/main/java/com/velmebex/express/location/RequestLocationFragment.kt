/*
 * Base fragment that runs the fine-location permission flow through PermissionsDispatcher
 * annotations; subclasses implement requestLocation, which the generated helper runs once the
 * permission is granted. A denial opens an explanatory dialog. A "never ask again" result first
 * shows an alert, and cancelling or dismissing it leads to that same dialog. From that dialog,
 * cancel or deny calls the onAppLocationPermissionDenied hook. Both dialogs' positive buttons open
 * the app settings page.
 */
package com.velmebex.express.location

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.annotation.SuppressLint
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.location.LocationHelper
import org.jetbrains.anko.alert
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied

abstract class RequestLocationFragment : LoggingFragment() {

    @NeedsPermission(ACCESS_FINE_LOCATION)
    abstract fun requestLocation()

    @OnPermissionDenied(ACCESS_FINE_LOCATION)
    fun onLocationPermissionDenied() {
        openLocationRequireDialog()
    }

    @OnNeverAskAgain(ACCESS_FINE_LOCATION)
    fun onLocationPermissionNeverAsk() {
        requireActivity().alert(
            resources.getString(R.string.location_is_required),
            resources.getString(R.string.warning)
        ) {
            // Dismissing the alert without a button leads to the same fallback as the cancel
            // button.
            onCancelled {
                openLocationRequireDialog()
            }
            // The cancel label comes from a different module's R class than the other strings.
            negativeButton(resources.getString(com.velmebex.express.update.R.string.cancel)) {
                openLocationRequireDialog()
            }
            positiveButton(resources.getString(R.string.open_location_permission)) {
                // Once the system stops prompting, the permission can only be granted from the
                // settings page.
                LocationHelper.startAppSettingPage(_mActivity)
            }
        }.show()
    }

    // Called when the user refuses to grant the location permission from the dialog.
    open fun onAppLocationPermissionDenied() {}
    open fun onDeviceLocationPermissionDenied() {}

    internal fun openLocationRequireDialog() {
        requireActivity().alert(
            resources.getString(R.string.location_is_required_tip),
            resources.getString(R.string.warning)
        ) {
            // Dismissal counts as refusal, so the hook fires whether the user cancels or taps
            // deny.
            onCancelled {
                onAppLocationPermissionDenied()
            }
            negativeButton(resources.getString(R.string.deny_location_permission)) {
                onAppLocationPermissionDenied()
            }
            positiveButton(resources.getString(R.string.open_location_permission)) {
                LocationHelper.startAppSettingPage(_mActivity)
            }
        }.show()
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
