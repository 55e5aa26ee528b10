/*
 * Declares camera, location, audio, call-log and storage permission entry points for subclasses,
 * using PermissionsDispatcher annotations. When a request is denied or set to never ask again, the
 * matching callback opens a non-cancelable alert whose confirm button sends the user to this app's
 * settings screen. Each permission has its own nullable dialog field, checked before showing, so
 * that alert is not opened twice at once. Results come back through onRequestPermissionsResult,
 * which hands them to the generated dispatcher that picks the annotated callback.
 */
package com.velmebex.express.permission

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.ui.keyboard.AppSettingsLauncher
import org.jetbrains.anko.alert
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

/**
 * PermissionsDispatcher generates a companion dispatcher for this class from the annotated methods
 * below; subclasses reach those methods through its generated permission-check wrappers.
 */
@RuntimePermissions
abstract class PermissionFragment : BaseScanFragment() {

    override fun onDestroyView() {
        super.onDestroyView()
    }


    /**
     * 相机权限申请过程
     */

    @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    abstract fun toTakePhoto(requestCode: Int = -1)

    /**
     * Empty by default; a subclass overrides it with the work to run once camera access is
     * granted.
     */
    @NeedsPermission(Manifest.permission.CAMERA)
    open fun requestCameraPermission() {
    }

    /**
     * Holds the last camera alert so a new one is built only when none has been shown or the
     * previous one is no longer showing.
     */
    private var cameraPermissionDialog: Dialog? = null

    /**
     * A plain denial and a never-ask-again denial both end in the same alert.
     */
    @OnPermissionDenied(Manifest.permission.CAMERA)
    fun onCameraPermissionDenied() {
        openCameraRequireDialog()
    }

    @OnNeverAskAgain(Manifest.permission.CAMERA)
    fun onCameraPermissionNeverAsk() {
        openCameraRequireDialog()
    }

    private fun openCameraRequireDialog() {
        // Null means no alert yet, and not showing means it was dismissed; in either case a fresh
        // alert is built, otherwise the call does nothing.
        if (cameraPermissionDialog == null || !cameraPermissionDialog!!.isShowing) {
            // show() returns the alert interface; the cast to Dialog lets the isShowing check
            // above work on later calls.
            cameraPermissionDialog = requireActivity().alert(getString(R.string.permission_camera), this.resources.getString(R.string.warning)) {
                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                    cameraPermissionDialog?.dismiss()
                    // The system prompt may no longer appear, so the user is sent to the app
                    // settings page to grant the permission by hand.
                    AppSettingsLauncher.toSelfSetting(_mActivity)
                }
                // With back-press cancelling off, the confirm button is the way to close this
                // alert.
                setCancelable(false)
            }.show() as Dialog
        }
    }

    /**
     * 定位权限申请过程
     */

    @NeedsPermission(Manifest.permission.ACCESS_FINE_LOCATION)
    open fun requestLocationPermission() {
    }

    @OnPermissionDenied(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationPermissionDenied() {
        openLocationRequireDialog()
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_FINE_LOCATION)
    fun onLocationNeverAskAgain() {
        openLocationRequireDialog()
    }

    private var locationPermissionDialog: Dialog? = null

    /**
     * Same show-once rule as the camera alert, tracked in its own field so location and camera
     * alerts do not affect each other.
     */
    private fun openLocationRequireDialog() {
        if (locationPermissionDialog == null || !locationPermissionDialog!!.isShowing) {
            locationPermissionDialog = requireActivity().alert(getString(R.string.permission_location), this.resources.getString(R.string.warning)) {
                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                    locationPermissionDialog?.dismiss()
                    AppSettingsLauncher.toSelfSetting(_mActivity)
                }
                setCancelable(false)
            }.show() as Dialog
        }
    }


    /**
     * 录音权限申请过程
     */

    @NeedsPermission(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    open fun startRecord() {
    }

    /**
     * 读取通话记录权限申请过程
     */

    @NeedsPermission(Manifest.permission.READ_CALL_LOG)
    open fun requestCallLogPermission() {
    }

    /**
     * Denial of READ_CALL_LOG leads to the call-log alert, just as the camera and location denials
     * do.
     */
    @OnPermissionDenied(Manifest.permission.READ_CALL_LOG)
    fun onCallLogPermissionDenied() {
        openCallLogPermissionRequiredDialog()
    }

    @OnNeverAskAgain(Manifest.permission.READ_CALL_LOG)
    fun onCallLogPermissionNeverAsk() {
        openCallLogPermissionRequiredDialog()
    }

    private var callLogPermissionDialog: Dialog? = null

    private fun openCallLogPermissionRequiredDialog() {
        if (callLogPermissionDialog == null || !callLogPermissionDialog!!.isShowing) {
            callLogPermissionDialog = requireActivity().alert(getString(R.string.permission_call), this.resources.getString(R.string.warning)) {
                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                    callLogPermissionDialog?.dismiss()
                    AppSettingsLauncher.toSelfSetting(_mActivity)
                }
                setCancelable(false)
            }.show() as Dialog
        }
    }


    /**
     * 允许写入外部存储权限申请过程
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    open fun toWriteName() {

    }

    private var storagePermissionDialog: Dialog? = null

    /**
     * Uses the same storage permission as toWriteName, so one denial handler and one never-ask
     * handler cover both.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    open fun requestStoragePermission() {
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onStoragePermissionDenied() {
        openStoragePermissionRequiredDialog()
    }

    /**
     * Shows the storage message with the same show-once check and settings redirect as the other
     * alerts.
     */
    private fun openStoragePermissionRequiredDialog() {
        if (storagePermissionDialog == null || !storagePermissionDialog!!.isShowing) {
            storagePermissionDialog = requireActivity().alert(getString(R.string.permission_rwsdcard), this.resources.getString(R.string.warning)) {
                positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                    storagePermissionDialog?.dismiss()
                    AppSettingsLauncher.toSelfSetting(_mActivity)
                }
                setCancelable(false)
            }.show() as Dialog
        }
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onWriteStoragePermissionNeverAsk() {
        openStoragePermissionRequiredDialog()
    }

    /**
     * 扫码Module获取扫描参数，此方法需要调用请在子类重写
     */
    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) = Unit

    /**
     * 回调权限申请
     */
    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The superclass handles the result first, then the generated function matches requestCode
        // to a pending request and calls its granted, denied or never-ask method.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        onRequestPermissionsResult(requestCode, grantResults)
    }
}
