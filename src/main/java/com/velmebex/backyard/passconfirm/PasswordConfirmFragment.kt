/*
 * Shows a numeric keypad that feeds a masked password field and checks the entered password
 * against the server. Keypad presses and the field's own input-finished callback both lead to
 * verifyPassword. That method shows a blocking loading dialog and posts the password through a
 * Retrofit AttendanceService inside lifecycleScope. A result code of 1 opens a web page and closes
 * the host activity, while other codes show the server message as a toast. The dialog is dismissed
 * in the finally block whenever the view still exists.
 */
package com.velmebex.backyard.passconfirm

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.backyard.attendance.R
import com.velmebex.backyard.attendance.widget.Keyboard
import com.velmebex.backyard.attendance.widget.PayEditText
import com.velmebex.backyard.ui.LoadingDialog
import com.velmebex.core.app.AppContext
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.fragment.BaseTabFragment
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.attendance.AttendanceService
import com.velmebex.express.attendance.data.VilidPasswordBody
import com.velmebex.express.web.FlashWebActivity
import kotlinx.android.synthetic.main.fragment_password_confirm.*
import org.jetbrains.anko.startActivity
import retrofit2.Retrofit
import java.io.IOException

class PasswordConfirmFragment : BaseTabFragment() {
    override fun getLayoutRes(): Int = R.layout.fragment_password_confirm

    /**
     * Created on the first verification and reused afterwards, so it is null until a password is
     * first submitted.
     */
    var loadingDialog: LoadingDialog? = null

    /**
     * onKeyClick reacts to the index in this array, not the label, so moving "<<" or "Enter" would
     * break deleting and submitting.
     */
    private val keyLabels: Array<String> = arrayOf(
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        "<<",
        "0",
        "Enter"
    )

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        keyboard.setKeyboardKeys(keyLabels)
        keyboard.setOnClickKeyboardListener(object: Keyboard.OnClickKeyboardListener {
            override fun onKeyClick(position: Int, value: String) {
                // position 9 is the "<<" (delete) key, position 11 is "Enter"
                if (position < 11 && position != 9) {
                    payedittext.add(value)
                } else when (position) {
                    11 -> {
                        val password = payedittext.text
                        verifyPassword(password)
                    }
                    9 -> {
                        payedittext.remove()
                    }
                }
            }
        })
        // Lets a password be submitted when the field reports its input complete, without pressing
        // Enter.
        payedittext.setOnInputFinishedListener(object: PayEditText.OnInputFinishedListener {
            override fun onInputFinished(inputPassword: String) {
                verifyPassword(inputPassword)
            }
        })

        titleBar.back.setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                _mActivity.finish()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun verifyPassword(password: String) {
        // The dialog is made non-cancelable so outside touches and back cannot dismiss it while
        // the request runs, and later calls only show it again if it is hidden.
        if (loadingDialog == null) {
            loadingDialog = LoadingDialog(_mActivity)
            with(loadingDialog!!) {
                setCanceledOnTouchOutside(false)
                setCancelable(false)
                show()
            }
        } else {
            if (!loadingDialog!!.isShowing)
                loadingDialog?.show()
        }
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built on every call, using the shared OkHttp client
                // and whatever base URL fetchCallUrl returns at that moment.
                val service = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build().create(AttendanceService::class.java)
                val response = service.validPassword(VilidPasswordBody(password)).awaitFlashResponse(false, false, true)
                // A null response skips both branches, so nothing is shown and only the finally
                // block runs.
                if (response != null) {
                    // The synthetic payedittext lookup is null once the fragment's view is gone,
                    // so it serves as the check that UI work is still possible.
                    if (response.code == 1 && !isDetached && payedittext != null) {
                        requireActivity().startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_OVERRIDEINNEWPAGE to false,
                            FlashWebActivity.WEB_PARAM_URL to AppContext.appConfig().getAppHostUrl(false)+"#/Wage")
                        _mActivity.finish()
                    } else if (payedittext != null) {
                        Toast.makeText(requireActivity(), response.message, Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: FlashErrorResponse) {

            } catch (e: IOException) {
                // A FlashErrorResponse is caught above and produces no message, so only an
                // IOException shows this network toast.
                if (payedittext != null)
                    Toast.makeText(requireActivity(), getString(R.string.network_is_unreachable), Toast.LENGTH_SHORT).show()
            } finally {
                // Dismissal is skipped if the view has already been destroyed.
                if (payedittext != null)
                    loadingDialog?.dismiss()
            }
        }
    }
}
