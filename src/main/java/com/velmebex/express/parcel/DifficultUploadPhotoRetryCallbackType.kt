/*
 * Holds ResponseData<Any> as a Gson type token for retried upload error bodies.
 */
package com.velmebex.express.parcel

import com.velmebex.core.net.ResponseData
import com.google.gson.reflect.TypeToken

class DifficultUploadPhotoRetryCallbackType : TypeToken<ResponseData<Any>>()
