/*
 * Shows a parcel's weight and size before and after a change, then collects photos and sends the
 * new measurements with them. The mKeepChange_ fields feed the on-screen text and the final
 * request, so they are set before the view is prepared. Confirm runs the interceptor's upload.
 * When uploading finishes, the photos' object keys are passed to changeWeight, which calls
 * changeWeightRequest.
 */
package com.velmebex.express.weight

import android.os.Bundle
import android.view.View

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.ImageUploadInterceptor
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter

import kotlinx.android.synthetic.main.fragment_keeper_change_weight_image_upload.*

import retrofit2.Retrofit

class KeepChangeImageFragment : KeeperChangeWeightFragment() {

    /**
     * Only shown on screen; the request reads the parcel number from the "pno" argument instead.
     */
    var mKeepChange_Pno: String? = null

    var mKeepChange_BeforeWeight: WeightData? = null
    var mKeepChange_weightData: WeightData? = null
    var mKeepChange_skipEnable: Boolean? = null
    var mKeepChange_skippingTip: Int? = null


    /**
     * Builds a new Retrofit client on each call and sends the weight, length, width, height, skip
     * flag and image keys, with error toasts on. requireArguments() throws without arguments, and
     * !! throws if "pno" is absent.
     */
    override suspend fun changeWeightRequest(data: WeightData, skip: Boolean, list: List<String>?): ResponseData<ChangeWeightData>? {
        return Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
                .changeWeight(requireArguments().getString("pno")!!, ChangWeightBody(data.weight, data.length, data.width, data.height, skip, image_keys = list))
                .awaitFlashResponse(toastOnError = true)

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_keeper_change_weight_image_upload
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        titleBar.back.setOnClickListener {
            pop()
        }
        // The text comes from the mKeepChange_ fields, so they must be assigned before this runs.
        _pno.tvMiddle.text = mKeepChange_Pno
        _change_before.tvMiddle.text = ParcelTextFormatter.getWeightSizeText(mKeepChange_BeforeWeight)
        _change_after.tvMiddle.text = ParcelTextFormatter.getWeightSizeText(mKeepChange_weightData)


        val interceptor = object : ImageUploadInterceptor() {

            override val photoView: RecyclerView get() {
                return _upload_recy
            }

            // Looks up one uploaded object key. Unlike changeWeightRequest, this call does not ask
            // for a toast on error.
            override suspend fun getResponse(objectKey: String): ResponseData<ImagePreData>? {

                return Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
                        .storeChangeWeightUploadImage(objectKey)
                        .awaitFlashResponse()
            }

            override suspend fun upLoadFinish() {
                // Keeps only the photos that have a key; for example, three photos with two keys
                // send a list of two. If no photo has a key, takeIf gives null and no change is
                // sent.
                val objectKey = mPhotos.mapNotNull { it.objectKey }.takeIf { it.isNotEmpty() }
                if (objectKey != null) {
                    // Both !! throw if these fields were never set.
                    changeWeight(mKeepChange_weightData!!, mKeepChange_skipEnable!!, objectKey, true)
                }
            }

            override fun judgeEnable() {
                // Confirm stays disabled until at least one photo is present.
                _confirm.isEnabled = !mPhotos.isEmpty()
            }
        }.init(this)

        mInterceptor.add(interceptor)

        _confirm.setOnClickListener {
            // launchWhenCreated suspends the upload whenever the lifecycle drops below CREATED.
            lifecycleScope.launchWhenCreated {
                interceptor.upLoad(this@KeepChangeImageFragment)
            }
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
