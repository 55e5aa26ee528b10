/*
 * A Gson type token that keeps the nullable ResponseData<OverWeightData?> generic type available
 * for parsing.
 */
package com.velmebex.express.bigbar.courier

import com.velmebex.core.net.ResponseData
import com.velmebex.express.parcel.data.OverWeightData
import com.google.gson.reflect.TypeToken

class OverWeightResponseType : TypeToken<ResponseData<OverWeightData?>?>()
