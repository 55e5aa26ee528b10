/*
 * Pickup variant of KeeperChangeWeightFragment that supplies the server call changing a parcel's
 * weight and the result sent back to the opener. The request goes to courierPickupChangeWeight on
 * ParcelService with the parcel number from the arguments, the entered weight and dimensions, the
 * skip flag and any image keys. The result bundle echoes the list position and parcel detail the
 * fragment was opened with.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.parcel.data.DetailParcelData
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.task.data.WeightData
import com.google.gson.reflect.TypeToken
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PickupChangeWeightFragment : KeeperChangeWeightFragment() {

    private var parcelDetail: DetailParcelData? = null

    override suspend fun changeWeightRequest(
        data: WeightData,
        skipEnable: Boolean,
        list: List<String>?
    ): ResponseData<ChangeWeightData>? {
        // A new Retrofit service is built on every request, using the shared OkHttp client and the
        // base URL that fetchCallUrl returns at that moment.
        val service: ParcelService = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)
        // requireArguments and the !! mean the fragment must be opened with a PNO argument, or
        // this throws before any request is sent.
        return service.courierPickupChangeWeight(
            requireArguments().getString(BaseWeightFragment.PNO)!!,
            ChangWeightBody(
                data.weight,
                data.length,
                data.width,
                data.height,
                skipped_enabled = skipEnable,
                image_keys = list
            )
        ).awaitFlashResponse(
            throwOnUnhandled = true,
            type = object : TypeToken<ResponseData<OverWeightData?>>() {}.type
        )
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // super runs initView first, which already opens the dialog; parcelDetail is read
        // afterwards, before any result can be sent back.
        super.onViewPrepared(view, savedInstanceState)
        parcelDetail =
            arguments?.getSerializable(BaseWeightFragment.PARCEL_DETAIL) as? DetailParcelData
    }

    override fun setResultBack(data: WeightData) {
        val bundle = Bundle()
        bundle.putSerializable(BaseWeightFragment.WEIGHT_DATA, data)
        // getInt returns 0 when POSITION was not passed.
        bundle.putInt(BaseWeightFragment.POSITION, requireArguments().getInt(BaseWeightFragment.POSITION))
        bundle.putSerializable(BaseWeightFragment.PARCEL_DETAIL, parcelDetail)
        setFragmentResult(Activity.RESULT_OK, bundle)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
