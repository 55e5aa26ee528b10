/*
 * Sends the entered weight and dimensions of the parcel named by the PNO argument to
 * courierChangeWeight on TaskService, behind a loading dialog. Server errors either trigger a
 * re-login or show the server's message, and network failures show a short toast. On success
 * nothing else happens in this class: no fragment result is set and the fragment is not popped.
 */
package com.velmebex.express.weight

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.WeightData
import com.velmebex.widget.dialog.LoadingDialog
import java.io.IOException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class T6ChangeWeightFragment : BaseWeightFragment() {

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
    }

    override fun toJudgeWeightAndSize(
        data: WeightData,
        skipEnable: Boolean,
        skippingTip: Int?
    ) {
        // The dialog is shown before the coroutine starts and dismissed in finally, so it closes
        // on success, on handled errors and on any exception that escapes.
        val dialog = LoadingDialog(_mActivity)
        dialog.show()
        // launchWhenCreated suspends the block while the lifecycle is below CREATED, so the
        // request and toasts only run while the fragment is at least created.
        lifecycleScope.launchWhenCreated {
            try {
                val sr: TaskService =
                    Retrofit.Builder().client(OKHttpWrapper.getClientInstance()).addConverterFactory(
                        GsonConverterFactory.create()
                    ).baseUrl(fetchCallUrl()).build().create(TaskService::class.java)
                sr.courierChangeWeight(
                    arguments?.getString(BaseWeightFragment.PNO)!!,
                    ChangWeightBody(
                        data.weight,
                        data.length,
                        data.width,
                        data.height
                    )
                ).awaitFlashResponse(throwOnUnhandled = true)
            } catch (e: FlashErrorResponse) {
                // 100112: the session is no longer valid, so the user has to log in again
                if (e.errorResponse.code == 100112) {
                    Login.instance.reLogin()
                } else {
                    // Any other server error code shows its message as a long toast.
                    val msg = e.errorResponse.message
                    Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                // IOException covers connection and read failures, which are shown with the
                // network-unreachable string.
                Toast.makeText(
                    requireActivity(),
                    R.string.network_is_unreachable,
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                dialog.dismiss()
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
