/*
 * Declares a Retrofit call that posts a BeneficiaryBody to the beneficiary endpoint, with a
 * Unit-typed response.
 */
package com.velmebex.express.insurance

import com.velmebex.core.net.ResponseData
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface InsuranceService {
    @POST("t3/beneficiary")
    fun beneficiary(@Body body: BeneficiaryBody): Call<ResponseData<Unit>>
}
