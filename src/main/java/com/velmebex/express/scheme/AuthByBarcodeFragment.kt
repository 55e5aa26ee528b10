/*
 * Drives a scan-to-login confirmation screen for a QR token passed in the fragment arguments. When
 * the view is ready, it asks the server for the token's login state. After that, the main button
 * confirms the login, retries the check or closes the screen, depending on its current label. That
 * label is the state shared between the coroutines and the click handler: each request sets the
 * text that decides what the next tap does. Every request builds its own Retrofit service on the
 * shared OkHttp client and runs in lifecycleScope, then updates the status image, message and
 * button.
 */
package com.velmebex.express.scheme

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.auth.QrAuthService
import com.velmebex.express.auth.data.AuthReqBody
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import java.io.IOException
import kotlinx.android.synthetic.main.auth_user_login_layout.*
import org.jetbrains.anko.support.v4.indeterminateProgressDialog
import org.jetbrains.anko.support.v4.toast
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AuthByBarcodeFragment : LoggingFragment() {

    /**
     * Read from the arguments each time the view is prepared. While it is null, every network
     * action is skipped and the main button only shows an invalid-user toast.
     */
    private var tokenValue: String? = null

    override fun getLayoutRes(): Int = R.layout.auth_user_login_layout

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // A missing "token" argument leaves this null, so back and cancel do nothing and no
        // initial check runs.
        tokenValue = arguments?.getString("token", null)
        titleBar.back.visibility = View.VISIBLE
        titleBar.back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_scan_close, 0, 0, 0)
        // Back does not finish directly; cancel finishes the activity only after its server call
        // returns and the view is still alive.
        titleBar.back.setOnClickListener {
            tokenValue?.let { cancel(it) }
        }

        cancelLogin.setOnClickListener { tokenValue?.let { cancel(it) } }//取消登陆
        authUser.setOnClickListener {

            if (tokenValue == null) {
                val msg = resources.getString(R.string.invalid_user_info)
                toast(msg)
                return@setOnClickListener
            }

            // The label is compared against string resources, so whichever of checkLogin or
            // authUserLogin set it last chooses the action; a label matching none of the four does
            // nothing.
            val btnContent = authUser.text.toString()
            when {
                btnContent == resources.getString(R.string.scan_login) -> tokenValue?.let { authUserLogin(it) }
                btnContent == resources.getString(R.string.scan_login_reload) -> tokenValue?.let { checkLogin(it) }
                btnContent == resources.getString(R.string.scan_login_close) -> _mActivity.finish()
                btnContent == resources.getString(R.string.again_scan) -> _mActivity.finish()
            }
        }
        // The initial check sets the button to the confirm label on success, or to close or reload
        // on failure.
        tokenValue?.let { checkLogin(it) }
    }

    // 1, 2: timed out, 3: login failed, 4: network error
    private fun updateLoginStatusView(status: Int) {
        // Cancel is hidden in every error state, leaving back and the relabelled main button as
        // the only controls; statuses 1 and 2 show the same time-out image, and any other value
        // only hides cancel.
        cancelLogin?.visibility = View.GONE
        when (status) {
            1 -> loginPcImage?.setBackgroundResource(R.drawable.icon_scan_login_time_out)
            2 -> loginPcImage?.setBackgroundResource(R.drawable.icon_scan_login_time_out)
            3 -> loginPcImage?.setBackgroundResource(R.drawable.icon_scan_login_fail)
            4 -> loginPcImage?.setBackgroundResource(R.drawable.icon_scan_net_error)
        }
    }

    /**
     * Queries the token's login state, with a progress dialog shown until the coroutine's finally
     * block runs.
     */
    private fun checkLogin(token: String) {
        val progress = indeterminateProgressDialog("")
        // launchWhenCreated suspends the block while the lifecycle is below CREATED and cancels it
        // when the lifecycle is destroyed.
        lifecycleScope.launchWhenCreated {
            try {
                // With throwOnUnhandled and throwOnIo set, server errors arrive as
                // FlashErrorResponse and transport failures as IOException in the catch blocks
                // below; a null resp changes nothing but the progress dialog.
                val resp = Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(QrAuthService::class.java)
                        .checkQlLogin(AuthReqBody(token))
                        .awaitFlashResponse(throwOnUnhandled = true, throwOnIo = true)
                // The synthetic views can be null once the fragment is torn down during the
                // request, hence the alive check before touching them.
                if (resp != null && !this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                    loginPcImage?.setBackgroundResource(R.drawable.icon_pc_login)
                    authUser?.text = resources.getString(R.string.scan_login)
                    cancelLogin?.visibility = View.VISIBLE
                    // Only equipment type 5 shows the extra ms_login_sure message; any other type
                    // clears the message.
                    if (resp.data.qr_equipment_type != 5){
                        _scan_login_msg?.text = ""
                    }else{
                        _scan_login_msg?.text = resources.getString(R.string.ms_login_sure)
                    }

                }
            } catch (e: FlashErrorResponse) {
                // The server message is shown as is, and the code then picks the image. Every
                // branch sets the close label, so the next tap finishes the activity. For example,
                // 100253 gives status 3 (failure image); 100505, 100508 and 100507 give status 1;
                // 100350 and any unlisted code give status 2.
                _scan_login_msg?.text = e.errorResponse.message

                // error codes returned by the QR login service
                when (e.errorResponse.code) {
                    100253 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(3)
                    }
                    100350 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(2)
                    }
                    100505, 100508 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(1)
                    }
                    100507 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(1)
                    }
                    else -> {
                        authUser.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(2)
                    }
                }
            } catch (io: IOException) {
                // A network failure is the only case that sets the reload label, so the next tap
                // re-runs checkLogin instead of closing.
                if (!this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                    _scan_login_msg?.text = resources.getString(R.string.scan_login_net_error)
                    authUser?.text = resources.getString(R.string.scan_login_reload)
                    updateLoginStatusView(4)
                }
            } finally {
                // The dialog is dismissed only while the view is alive; otherwise returning from
                // finally simply ends the coroutine.
                if (!this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                    progress.dismiss()
                } else {
                    // once the view is gone, end quietly
                    return@launchWhenCreated
                }
            }
        }
    }

    /**
     * Confirms the login for the token. Its error handling matches checkLogin code for code, with
     * the same labels and images.
     */
    private fun authUserLogin(token: String) {
        val progress = indeterminateProgressDialog("")
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(QrAuthService::class.java)
                        .authUserToken(AuthReqBody(token))
                        .awaitFlashResponse(throwOnUnhandled = true, throwOnIo = true)
                ?.also {
                    // Reached only on a non-null response; it shows the success toast and closes
                    // the screen, provided the view still exists.
                    if (!this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                        toast(resources.getString(R.string.scan_login_success))
                        _mActivity.finish()
                    }
                }
            } catch (e: FlashErrorResponse) {
                _scan_login_msg?.text = e.errorResponse.message

                // error codes returned by the QR login service
                when (e.errorResponse.code) {
                    100253 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(3)
                    }
                    100350 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(2)
                    }
                    100505, 100508 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(1)
                    }
                    100507 -> {
                        authUser?.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(1)
                    }
                    else -> {
                        authUser.text = resources.getString(R.string.scan_login_close)
                        updateLoginStatusView(2)
                    }
                }
            } catch (io: IOException) {
                // The reload label sends the next tap to checkLogin, not here, so the state is
                // queried again before another confirm is offered.
                if (!this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                    _scan_login_msg?.text = resources.getString(R.string.scan_login_net_error)
                    authUser?.text = resources.getString(R.string.scan_login_reload)
                    updateLoginStatusView(4)
                }
            } finally {
                if (!this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                    progress.dismiss()
                } else {
                    // once the view is gone, end quietly
                    return@launchWhenCreated
                }
            }
        }
    }

    /**
     * Tells the server to drop the pending login, then finishes the activity once the call
     * returns. No progress dialog is shown meanwhile.
     */
    private fun cancel(token: String) {
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(QrAuthService::class.java)
                    .cancelQlLogin(AuthReqBody(token))
                    .awaitFlashResponse()
            // Same alive check as the other requests, so a screen already closing is not finished
            // twice.
            if (!this@AuthByBarcodeFragment.isDetached && !_mActivity.isFinishing && authUser != null) {
                _mActivity.finish()
            }

        }
    }
}
