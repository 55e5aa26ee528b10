/*
 * On invoke, it shows a non-cancellable loading dialog and fetches overloading data for the
 * fragment's proof record. It then colours and fills the overloading text view by comparing parcel
 * weight with loading weight.
 */
package com.velmebex.express.bigbar.keeper

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.update.R
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OverloadingWeightListener(private val fragment: NewOutScanFragment) : Function1<ImageView?, Unit> {
    override fun invoke(view: ImageView?) {

        // The block is suspended while the lifecycle is below CREATED.
        fragment.lifecycleScope.launchWhenCreated {

            val loadingDialog = LoadingDialog(fragment.requireActivity())
            loadingDialog.setCancelable(false)
            loadingDialog.show()

            // A new Retrofit client is built on every call, and proofData must be non-null or the
            // !! throws.
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java).getOverloadingWeight(fragment.proofData!!.id)
                .awaitFlashResponse()

            // The dialog closes before the result check, whether the response is good, null or
            // another code.
            loadingDialog.dismiss()

            // Only code 1 with non-null data changes the view, and any other result leaves the
            // text as it was.
            if (response?.code == 1) {
                response.data?.let { overloadingData ->

                    if (fragment.view?.findViewById<TextView>(ViewIds._overloading_text) == null) {
                        // Stops when there is no fragment view or the layout lacks the text view,
                        // so the requireView lookups below succeed.
                        return@launchWhenCreated
                    }

                    // 包裹重量超过装载重量时标红
                    if (overloadingData.parcel_weight > overloadingData.loading_weight) {
                        // For example, parcel weight 12 over loading weight 10 uses color_fe00,
                        // while equal weights fall through to black.
                        fragment.requireView().findViewById<TextView>(ViewIds._overloading_text)
                            .setTextColor(fragment.resources.getColor(R.color.color_fe00))
                    } else {
                        fragment.requireView().findViewById<TextView>(ViewIds._overloading_text)
                            .setTextColor(fragment.resources.getColor(com.velmebex.express.courier.R.color.black))
                    }

                    // The text shows only the formatted parcel weight, whatever colour was chosen.
                    fragment.requireView().findViewById<TextView>(ViewIds._overloading_text)
                        .setText(
                            ParcelTextFormatter.getWeightTextLong(
                                overloadingData.parcel_weight
                            )
                        )

                }
            }

        }
    }
}
