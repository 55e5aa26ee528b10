/*
 * Runs the login screen. On start it asks for storage access through PermissionsDispatcher and
 * checks the overlay permission, and it sends the user to system settings when either is missing.
 * Tapping the code-refresh view posts the entered account through LoginService and shows the
 * Base64 image that comes back. The confirm button checks the account, password and code, then
 * posts them as a login request. A successful response must carry a courier or keeper position and
 * a server time close to the device clock before the user is saved, the push token is sent and
 * ExpressActivity replaces the current activity.
 */
package com.velmebex.express.login

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.download.ApkUpdateCallback
import com.velmebex.core.download.DownloadTask
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.login.data.ImageCodeReqData
import com.velmebex.express.login.data.ImageCodeResData
import com.velmebex.express.login.data.LoginReqData
import com.velmebex.express.login.data.POSITION_COURIER
import com.velmebex.express.login.data.POSITION_KEEPER
import com.velmebex.express.login.data.UserData
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.message.MessageTokenRegister
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.FloatWindowPermission
import com.velmebex.location.api.FlashTrackClient
import com.velmebex.ui.keyboard.AppSettingsLauncher
import com.velmebex.widget.dialog.HintDialogView
import com.velmebex.widget.dialog.LoadingDialog
import com.google.firebase.iid.FirebaseInstanceId
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_login.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.internals.AnkoInternals
import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.RuntimePermissions
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

@RuntimePermissions
class LoginFragment : LoggingFragment() {
   /**
    * Replaced on every code-refresh tap and held as a field so the coroutine can dismiss it once
    * the response arrives.
    */
   internal var loadingDialog: LoadingDialog? = null


    /**
     * Holds the overlay prompt so that checkAlertPermission builds a new one only when this is
     * null or no longer showing, which keeps repeated onStart calls from stacking dialogs.
     */
    internal var alertPermissionDialog: Dialog? = null

    /**
     * Returns true only when the float permission is already granted, and false otherwise, whether
     * or not a prompt is shown. Confirming the prompt opens the system overlay settings with
     * request code 2184, and onStart repeats this check when the user comes back.
     */
    private fun checkAlertPermission(showAlert: Boolean = true): Boolean {
        if (FloatWindowPermission.checkFloatPermission(_mActivity)) {
            return true
        }
        if (showAlert) {
            if (alertPermissionDialog == null || !alertPermissionDialog!!.isShowing()) {
                alertPermissionDialog = requireActivity().alert(getString(R.string.permission_alert), resources.getString(R.string.warning)) {
                    positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                        alertPermissionDialog?.dismiss()
                        try {
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                            startActivityForResult(intent, 2184)
                        } catch (e: Exception) {
                            e.message
                        }

                    }
                    // Not cancelable, so the confirm button is the only way to close the prompt.
                    isCancelable = false
                }.show() as Dialog
            } else {
                return false
            }
        }
        return false
    }

    /**
     * Shared by the denied and never-ask callbacks. The non-cancelable dialog sends the user to
     * this app's own settings page through AppSettingsLauncher.
     */
    private fun openStorageRequireDialog() {
        requireActivity().alert(getString(R.string.permission_rwsdcard), resources.getString(R.string.warning)) {
            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) { dialog ->
                dialog.dismiss()
                AppSettingsLauncher.toSelfSetting(_mActivity)
            }
            isCancelable = false
        }.show()
    }

     /**
      * Opens the system date settings in a new task. The clock-drift dialog calls it both when
      * confirmed and when cancelled.
      */
     internal fun toSetTime() {
        val intent = Intent(android.provider.Settings.ACTION_DATE_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    /**
     * The lint suppression is needed because forwarding is done by hand. The generated
     * two-argument overload routes the result to checkWritePermission, onStoragePermissionDenied
     * or onStoragePermissionNeverAsk.
     */
    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // NOTE: delegate the permission handling to generated function
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The empty body means a grant needs no further step. The annotation makes the processor
     * generate checkWritePermissionWithPermissionCheck, which onStart calls.
     */
    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun checkWritePermission() {

    }

    override fun getLayoutRes() = R.layout.fragment_login

    /**
     * Runs each time the fragment becomes visible, including after returning from a settings
     * screen, so both checks repeat until they pass. The overlay result is discarded.
     */
    override fun onStart() {
        super.onStart()
        checkWritePermissionWithPermissionCheck()
        (checkAlertPermission())
    }

    @OnPermissionDenied(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun onStoragePermissionDenied() {
        openStorageRequireDialog()
    }

    @OnNeverAskAgain(Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    fun onStoragePermissionNeverAsk() {
        openStorageRequireDialog()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        toChangeBase.setOnClickListener{
        }
        // Forwards to mVerifyCodeRefreshView so both views share one handler. The error branch at
        // code 100342 also triggers it through performClick.
        checkCode.mRefreshCodeView.setOnClickListener {
            checkCode.mVerifyCodeRefreshView.performClick()
        }
        /*验证码刷新控件点击*/
        checkCode.mVerifyCodeRefreshView.setOnClickListener {

            val employeeId = String.format("%s", edt_user.text)

            if (employeeId.isEmpty()) {
                val string = getString(R.string.account_is_null)
                val toast = Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            // A fresh non-cancelable dialog blocks further taps until the image response returns.
            loadingDialog =  LoadingDialog(_mActivity)
            loadingDialog!!.setCancelable(false)
            loadingDialog!!.show()

            // launchWhenCreated suspends the block while the lifecycle is below CREATED.
            lifecycleScope.launchWhenCreated {

                // Builds a new Retrofit instance against fetchCallUrl() on every request, so a
                // changed base URL is used by the next call.
                val imageCodeResponse = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(LoginService::class.java)
                    .getImageCode(ImageCodeReqData(employeeId))

                val data : ResponseData<ImageCodeResData>? = imageCodeResponse.awaitFlashResponse()

                loadingDialog?.dismiss()
                // Only a non-null response with code 1 reveals and fills the code view. Any other
                // result just closes the loading dialog.
                if (null != data && data.code == 1) {
                    checkCode.showCodeView()

                    // The payload is decoded with Base64.DEFAULT and then by BitmapFactory, which
                    // yields a null bitmap for bytes it cannot read.
                    val base64Str = data.data.base64
                    val base64data = Base64.decode(base64Str, Base64.DEFAULT)

                    checkCode.mVerifyCodeView.setImageBitmap(BitmapFactory.decodeByteArray(base64data, 0, base64data.size))
                }
            }
        }
        confirmInput.setOnClickListener {
            // Disabling the button first prevents double submits. Each early return below turns it
            // back on.
            confirmInput.isEnabled = false

            val edtUserStr = edt_user.text.toString()
            val edtPasswordStr = edt_password.text.toString()
            val inputCode = checkCode.mCodeInputEditView.text.toString()

            if (edtUserStr.isEmpty()) {
                val string = getString(R.string.account_is_null)
                val toast = Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT)
                toast.show()
                confirmInput.isEnabled = true
                return@setOnClickListener
            }
            if (edtPasswordStr.isEmpty()) {
                val string = getString(R.string.password_is_null)
                val toast = Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT)
                toast.show()
                confirmInput.isEnabled = true
                return@setOnClickListener
            }
            if (inputCode.isEmpty()) {
                val string = getString(R.string.verify_code_is_null)
                val toast = Toast.makeText(requireActivity(), string, Toast.LENGTH_SHORT)
                toast.show()
                confirmInput.isEnabled = true
                return@setOnClickListener
            }

            // Created before the coroutine starts. It is dismissed after a response arrives and
            // again in the error handler.
            val loading =
                requireActivity().indeterminateProgressDialog(
                    resources.getString(R.string.hint_loging),
                    null,
                    null
                )

            lifecycleScope.launchWhenCreated {
                // leaving this block normally re-enables the login button below
                run login@{
                    // With throwOnUnhandled set to true, error responses arrive as
                    // FlashErrorResponse in the catch block below instead of as a return value.
                    try {
                        val loginResponse: Call<ResponseData<UserData>> = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(LoginService::class.java)
                            .login(LoginReqData(edtUserStr, edtPasswordStr, inputCode, true))


                        // The explicit TypeToken passes the full generic type to Gson, because the
                        // type argument is erased at runtime.
                        val type = object : TypeToken<ResponseData<UserData?>>() {}.type

                        val response: ResponseData<UserData>? = loginResponse.awaitFlashResponse(throwOnUnhandled = true, type = type) as ResponseData<UserData>?
                        if (confirmInput == null) {
                            return@launchWhenCreated
                        }

                        loading.dismiss()

                        // d is non-null only for code 1. Any other code leaves the run block, so
                        // the button is re-enabled at the end.
                        val d = response?.takeIf { it.code == 1 } ?: return@login

                        if (isDetached || _mActivity.isFinishing) {
                            return@launchWhenCreated
                        }
                        // True when any position category is courier or keeper. A null data object
                        // or list gives false. For example, a list holding only other categories
                        // gives false, which shows the toast.
                        val hasBikePermission = d.data?.position_category_descs?.any { it.position_category == POSITION_COURIER || it.position_category == POSITION_KEEPER }?:false
                        if (!hasBikePermission) {
                            //提示用户没有权限
                            Toast.makeText(requireActivity(), R.string.hint_cannot_login, Toast.LENGTH_SHORT).show()
                            //控件恢复默认状态
                            confirmInput.isEnabled = true

                            return@login
                        }
                        // The server time is stored only when the app config is an AppConfigImp.
                        if (d.data?.current_time != null) {
                            val cfg = ExpressApplication.instance().mConfig
                            if (cfg is AppConfigImp) {
                                cfg.lastServiceTime = d.data?.current_time
                            }
                        }

                        if (d.data?.current_time != null) {
                            // current_time is in seconds, so it is scaled to milliseconds. For
                            // example, 1000 s becomes 1,000,000 ms. Against a device time of
                            // 1,150,000 ms the difference is 150,000, which exceeds 120,000 and
                            // shows the dialog.
                            val abs = d.data?.current_time!! * 1000 - System.currentTimeMillis()
                            // server time and device time differ by more than two minutes
                            if (Math.abs(abs) > 1000 * 60 * 2) {
                                // ref is declared first so the confirm listener can dismiss the
                                // dialog it belongs to. The dialog appears only on a top activity
                                // that is not finishing, but login stops in either case.
                                var ref: DialogInterface? = null
                                val activity = ExpressApplication.instance().mTopActivity
                                ref = activity?.takeIf { !it.isFinishing }?.alert {
                                    val hv = HintDialogView(ExpressApplication.instance().mTopActivity!!)
                                    setCustomView(hv.setViewText(getString(R.string.timeError), ExpressApplication.instance().resources.getString(R.string.knows))
                                            .onConfirmClickListener {
                                                ref?.dismiss()
                                                toSetTime()
                                            })
                                    onCancelled {
                                        toSetTime()
                                    }
                                }?.show()

                                return@login
                            }
                        }
                        // GlobalScope lets the message table clearing outlive this fragment. It
                        // runs alongside the save and the activity start.
                        GlobalScope.launch {
                            getFlashAppDatabase().messageDao().clearAll()
                        }

                        UserDataServiceFileImpl.getInstance().saveUserInfo(d.data!!)
                        // When no token exists yet, server registration is skipped.
                        val refreshedToken = FirebaseInstanceId.getInstance().token
                        if(refreshedToken!=null){
                            MessageTokenRegister.sendRegistrationToServer(refreshedToken)
                            Log.e("okh","登录成功发送token")
                        }
                        // ExpressActivity is started and the host activity is finished, so Back
                        // does not return to the login screen.
                        AnkoInternals.internalStartActivity(requireActivity(), ExpressActivity::class.java, emptyArray())

                        _mActivity.finish()
                    } catch (errorResponse: FlashErrorResponse) {
                        loading.dismiss()
                        val loginFailResponse = errorResponse.errorResponse
                        // These three codes show a dialog whose confirm button starts a
                        // DownloadTask for version_info.download_url. The cast only checks the
                        // erased ResponseData type.
                        if (loginFailResponse.code == 100112 || loginFailResponse.code == 100101 || loginFailResponse.code == 100103) {
                            val responseData = loginFailResponse as? ResponseData<UserData> ?: return@launchWhenCreated
                            var ref: DialogInterface? = null
                            ref = requireActivity().alert {
                                val hv = HintDialogView(_mActivity)
                                setCustomView(hv.setViewText(errorResponse.errorResponse.message, resources.getString(R.string.knows))
                                    .onConfirmClickListener {
                                        ref?.dismiss()
                                        val diffUpdateTask = DownloadTask(_mActivity, ApkUpdateCallback(_mActivity))
                                        diffUpdateTask.execute(responseData.data!!.version_info!!.download_url, "flash_express.apk")
                                    })


                            }.show()
                        } else {
                            // Code 100342 also fetches a fresh code image through the shared
                            // refresh handler. That handler needs a non-empty account field.
                            if (loginFailResponse.code == 100342) {
                                checkCode.mRefreshCodeView.performClick()
                            }
                            Toast.makeText(requireActivity(), loginFailResponse.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
                // Runs after every path that leaves the run block, including the catch. The null
                // check covers a view that was destroyed while the request was running.
                if (confirmInput != null) {
                    confirmInput.isEnabled = true
                }
            }
        }
        // Runs each time the login view is prepared, after the listeners are wired.
        FlashTrackClient.INSTANCE.cancelTrackAlarm() //取消轨迹上传
    }
    /**
     * Only delegates to the superclass.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
