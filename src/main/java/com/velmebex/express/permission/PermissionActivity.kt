/*
 * Base courier activity that declares runtime-permission entry points through
 * PermissionsDispatcher and shows a settings prompt when a permission is refused. Subclasses
 * override the empty @NeedsPermission methods with the work needing the permission, and the
 * generated dispatcher checks and requests it first. The system result comes back through
 * onRequestPermissionsResult, which forwards it to the dispatcher so it can call the matching
 * denied or never-ask-again handler. Each permission group keeps its own dialog field, so only one
 * prompt of that kind is on screen at a time.
 */
package com.velmebex.express.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.ui.keyboard.AppSettingsLauncher
import org.jetbrains.anko.alert
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

@RuntimePermissions
abstract class PermissionActivity : CourierShellActivity() {

    /**
     * Each field holds the last prompt shown for its group, or null before the first refusal, and
     * is read only to avoid stacking prompts.
     */
    private var cameraPermissionDialog: Dialog? = null
    private var storagePermissionDialog: Dialog? = null
    private var locationPermissionDialog: Dialog? = null


    /**
     * These are empty hooks: subclasses override the ones they need, and callers go through the
     * generated WithPermissionCheck wrappers so the body runs only once the permission is granted.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    open fun toWriteName() {
    }

    @NeedsPermission(Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE)
    open fun toTakePhoto(requestCode: Int=-1){

    }

    @NeedsPermission(Manifest.permission.CAMERA)
    open fun requestCameraPermission() {
    }


    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    open fun requestLocationPermission() {
    }


    @NeedsPermission(Manifest.permission.READ_CALL_LOG,Manifest.permission.READ_PHONE_STATE)
    open fun requestCallLogPermission() {
    }



    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The super call keeps the platform handling. This two-argument overload is the
        // dispatcher's generated extension, which matches requestCode to the pending request and
        // runs the granted method or a refusal handler. Without it, no hook runs once the system
        // prompt has been shown.
        onRequestPermissionsResult(requestCode, grantResults)
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    open fun requestStoragePermission() {
    }

    /**
     * A plain denial and a never-ask-again answer both open the same prompt, which points the user
     * to settings rather than asking again through the system.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onCameraPermissionDenied() {
        this.openCameraRequireDialog()
    }


    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationPermissionDenied() {
        this.openLocationRequireDialog()
    }

    @OnPermissionDenied(Manifest.permission.READ_CALL_LOG,Manifest.permission.READ_PHONE_STATE)
    fun onCallLogPermissionDenied() {
        this.openCallLogPermissionRequiredDialog()
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onStoragePermissionDenied() {
        this.openStoragePermissionRequiredDialog()
    }


    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onCameraPermissionNeverAsk() {
        this.openCameraRequireDialog()
    }


    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        this.openLocationRequireDialog()
    }

    @OnNeverAskAgain(Manifest.permission.READ_CALL_LOG,Manifest.permission.READ_PHONE_STATE)
    fun onCallLogPermissionNeverAsk() {
        this.openCallLogPermissionRequiredDialog()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onWriteStoragePermissionNeverAsk() {
        this.openStoragePermissionRequiredDialog()
    }

    private fun openCameraRequireDialog() {
        // Returning while the earlier prompt is still visible keeps repeated refusals from
        // stacking copies; a dismissed prompt is replaced by a new one.
        if (this.cameraPermissionDialog != null && this.cameraPermissionDialog!!.isShowing)
            return
        // show() gives a DialogInterface, and the cast keeps it as a Dialog so that isShowing can
        // be read on the next refusal.
        this.cameraPermissionDialog = alert(
            getString(R.string.permission_camera),
            resources.getString(R.string.warning)
        ) {
            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                cameraPermissionDialog?.dismiss()
                AppSettingsLauncher.toSelfSetting(this@PermissionActivity)
            }
            // Back presses and outside taps leave it open, so it closes through its single confirm
            // button, which dismisses it before calling AppSettingsLauncher.toSelfSetting.
            isCancelable = false
        }.show() as Dialog
    }

    private fun openLocationRequireDialog() {
        if (this.locationPermissionDialog != null && this.locationPermissionDialog!!.isShowing)
            return
        this.locationPermissionDialog = alert(
            getString(R.string.permission_location),
            resources.getString(R.string.warning)
        ) {
            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                locationPermissionDialog?.dismiss()
                AppSettingsLauncher.toSelfSetting(this@PermissionActivity)
            }
            isCancelable = false
        }.show() as Dialog
    }


    private fun openCallLogPermissionRequiredDialog() {
        // One prompt covers call log and phone state together, because both handlers are declared
        // on that pair.
        if (this.callLogPermissionDialog != null && this.callLogPermissionDialog!!.isShowing)
            return
        this.callLogPermissionDialog = alert(
            getString(R.string.permission_call),
            resources.getString(R.string.warning)
        ) {
            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                callLogPermissionDialog?.dismiss()
                AppSettingsLauncher.toSelfSetting(this@PermissionActivity)
            }
            isCancelable = false
        }.show() as Dialog
    }

    private var callLogPermissionDialog: Dialog? = null

    private fun openStoragePermissionRequiredDialog() {
        if (this.storagePermissionDialog != null && this.storagePermissionDialog!!.isShowing)
            return
        this.storagePermissionDialog = alert(
            getString(R.string.permission_rwsdcard),
            resources.getString(R.string.warning)
        ) {
            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                storagePermissionDialog?.dismiss()
                AppSettingsLauncher.toSelfSetting(this@PermissionActivity)
            }
            isCancelable = false
        }.show() as Dialog
    }

}
