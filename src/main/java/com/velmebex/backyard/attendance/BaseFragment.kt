/*
 * Abstract tab fragment that guards a camera action behind camera and storage permissions and owns
 * one blocking loading dialog. Subclasses implement requestCamera.
 * requestCameraWithPermissionCheck either calls it right away or asks for the permissions. The
 * result returns through onRequestPermissionsResult, which picks requestCamera or one of the two
 * failure handlers. Both failure handlers call pop() and show the same toast.
 */
package com.velmebex.backyard.attendance

import android.Manifest
import android.annotation.SuppressLint
import android.widget.Toast
import com.velmebex.backyard.ui.LoadingDialog
import com.velmebex.core.fragment.BaseTabFragment
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions

/**
 * describe: FragmentBase
 */
@RuntimePermissions
abstract class BaseFragment : BaseTabFragment() {

  /**
   * Created on the first showLoading and reused after that; onDestroyView resets it to null so the
   * next view builds a new one.
   */
  private var loadingDialog: LoadingDialog? = null

  /**
   * Reached only after the extension functions confirm that all three permissions are granted.
   */
  @NeedsPermission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
  abstract fun requestCamera()

  @OnPermissionDenied(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
  fun onLocationPermissionDenied() {
      pop()
      Toast.makeText(requireActivity(), getString(R.string.needCameraPermission), Toast.LENGTH_SHORT).show()
  }

  @OnNeverAskAgain(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
  fun onLocationPermissionNeverAsk() {
      pop()
      Toast.makeText(requireActivity(), getString(R.string.needCameraPermission), Toast.LENGTH_SHORT).show()
  }

  @SuppressLint("NeedOnRequestPermissionsResult")
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults)
      // Hands the result to the two-argument extension, which reacts only to its own request code
      // 2.
      onRequestPermissionsResult(requestCode, grantResults)
  }

  protected fun showLoading() {
    // Dismissing first means a repeated call re-shows the same instance instead of stacking
    // dialogs.
    loadingDialog?.dismiss()
    if (loadingDialog == null) {
        loadingDialog = LoadingDialog(_mActivity)
        // Back and outside touches cannot close it, so only dismissLoading or onDestroyView hides
        // it.
        loadingDialog?.setCanceledOnTouchOutside(false)
        loadingDialog?.setCancelable(false)
    }
    loadingDialog?.show()
  }

  protected fun dismissLoading() {
    loadingDialog?.dismiss()
  }

  override fun onDestroyView() {
      loadingDialog?.dismiss()
      // Dropping the reference before the view goes keeps the dialog from outliving the view it
      // was shown over.
      loadingDialog = null
      super.onDestroyView()

  }
}
