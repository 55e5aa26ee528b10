/*
 * Captures ResponseData<OverWeightData?> as a Gson TypeToken, so the full generic type is
 * available for parsing.
 */
package com.velmebex.express.bigbar

import com.velmebex.core.net.ResponseData
import com.velmebex.express.parcel.data.OverWeightData
import com.google.gson.reflect.TypeToken

class OverWeightResponseType internal constructor() : TypeToken<ResponseData<OverWeightData?>>()
