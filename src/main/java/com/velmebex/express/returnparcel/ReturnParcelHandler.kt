/*
 * Handles a specific network response code by showing a parcel_need_return dialog on the top
 * activity and always returning false. Clicking the left button requests a return parcel for the
 * top fragment's latest parcel number and hands it to the print flow. The print action fetches its
 * data from the return-parcel endpoint, lets an intercepting fragment take it, then prints in the
 * activity's lifecycle scope.
 */
package com.velmebex.express.returnparcel

import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.SpecifiedNetHandler
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.TopFragmentDataHooker
import com.velmebex.express.print.InterceptPrinterBridge
import com.velmebex.express.print.PrintBaseAction
import com.velmebex.express.task.data.ParcelData
import com.velmebex.widget.dialog.HintDialog
import me.yokeyword.fragmentation.SupportActivity
import okhttp3.Request
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ReturnParcelHandler: SpecifiedNetHandler {
    override val handleCode: Int
        get() = 101868
    private fun requestReturn(activity: SupportActivity) {
        // Returns silently unless the top fragment is a LoggingFragment that also implements
        // TopFragmentDataHooker and has a latest parcel number.
        val fragment = activity.topFragment as? LoggingFragment ?: return
        val pno =  (fragment as? TopFragmentDataHooker)?.latestPno() ?: return
        val action = object : PrintBaseAction(fragment) {
            override suspend fun getParcelData(): ParcelData? {
                // Builds a new Retrofit instance on each fetch, using the shared OkHttp client and
                // the current call URL; a null response yields null ParcelData.
                return Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ReturnParcelService::class.java)
                    .createReturnParcel(pno)
                    .awaitFlashResponse()
                    ?.data
            }

            override suspend fun beforeConnect(): Boolean {
                // This cast cannot fail because requestReturn has already returned unless the
                // fragment implements TopFragmentDataHooker.
                if((fragment as TopFragmentDataHooker).closeThisAfterPrint()){
                    activity.onBackPressed()
                }
                return super.beforeConnect()
            }

            override suspend fun afterPrint(data: ParcelData, success: Boolean) {
            }
        }
        (fragment as? InterceptPrinterBridge)?.printAction(action)
        // Printing starts only once the activity is at least CREATED, and it is suspended while
        // the activity is below that state.
        activity.lifecycleScope.launchWhenCreated {
            action.printWrapper()
        }
    }

    override suspend fun handle(
        code: Int,
        message: String?,
        request: Request
    ): Boolean {
        val activity = (ExpressApplication.instance().mTopActivity as? SupportActivity) ?: return false
        HintDialog(activity).also { dialog ->
            dialog.setMessage(activity.getString(R.string.parcel_need_return))
            dialog.setButtonMessage(activity.getString(R.string.print_express_sheet),"")
            dialog.setListener(object : HintDialog.ButtonClickListener{
                override fun leftClick() {
                    requestReturn(activity)
                }

                override fun rightClick() {
                }
            })
            dialog.hintCancelView()
        }.show()
        // Returns false even after showing the dialog, since the return request only starts later,
        // on click.
        return false
    }
}
