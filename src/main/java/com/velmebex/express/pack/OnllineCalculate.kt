/*
 * Prices a parcel on the server and, if the response reports a weight mismatch, stops the courier
 * at a dialog that cannot be cancelled. The caller gets the result in two ways: the price data is
 * returned at once, and the decision to continue or stop comes through the callback, either right
 * away or later from a button click.
 */
package com.velmebex.express.pack

import android.app.Dialog
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.CalculateBody
import com.velmebex.express.parcel.data.CalculateResponse
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import com.velmebex.express.update.R as UpdateR

suspend fun calculateOnline(
    activity: SupportActivity,
    body: CalculateBody,
    callback: (Boolean) -> Unit
): CalculateResponse? {
    // A new Retrofit service is built on every call, using the shared OkHttp client and the base
    // URL fetched at that moment.
    val api = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(ParcelService::class.java)
    val calculateResult = api.calculatePrice(body).awaitFlashResponse()
    // With no response data the function returns null and never invokes the callback, so callers
    // must handle that path on their own.
    val sr = calculateResult?.data ?: return null
    // This is a var so the click listeners, which are created before the dialog exists, read it at
    // click time, after it has been assigned below.
    var dialog: Dialog? = null
    if (!sr.same_weight_enable) {
        dialog = activity.alert {
            val rejectView = LinearLayout.inflate(activity,
                R.layout.dialog_weight_different_tip, null)
            // When pickup may not continue, only the cancel button is left, so the callback can
            // only receive false.
            if (!sr.continue_pickup_enable) {
                rejectView.run {
                    findViewById<TextView>(UpdateR.id.btn_right).visibility = View.GONE
                    findViewById<TextView>(UpdateR.id.btn_left).text = activity.resources.getString(R.string.cancel_pickup)
                    findViewById<TextView>(R.id._weight_or_size_tips).text = sr.message
                    findViewById<TextView>(R.id._tips).visibility = View.GONE
                    findViewById<TextView>(UpdateR.id.btn_left).setOnClickListener {
                        callback.invoke(false)
                        dialog?.dismiss()
                    }
                }
            } else {
                rejectView.run {
                    findViewById<TextView>(R.id._weight_or_size_tips).text = sr.message
                    findViewById<TextView>(UpdateR.id.btn_left).setOnClickListener {
                        callback.invoke(false)
                        dialog?.dismiss()
                    }
                    findViewById<TextView>(UpdateR.id.btn_right).setOnClickListener {
                        //继续揽件
                        callback.invoke(true)
                        dialog?.dismiss()
                    }
                }
            }
            customView = rejectView
        }.build() as? Dialog
        // The dialog cannot be cancelled, so it closes only through a button that also invokes the
        // callback.
        dialog?.setCancelable(false)
        dialog?.show()
    } else {
        // Matching weight skips the dialog and approves pickup at once.
        callback.invoke(true)
    }
    return sr
}
