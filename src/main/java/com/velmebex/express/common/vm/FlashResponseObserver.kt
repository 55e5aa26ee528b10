/*
 * Observes Result values as an androidx Observer and dispatches each one: onResponse sees every
 * result first, then the Error, Fail or Success case goes to its own handler. Failure and error
 * show a long toast by default.
 */
package com.velmebex.express.common.vm

import android.content.Context
import android.widget.Toast

import androidx.lifecycle.Observer

import com.velmebex.core.net.ResponseData
import com.velmebex.core.netx.Result

abstract class FlashResponseObserver<T : ResponseData<*>, F: ResponseData<*>>(val context: Context) : Observer<Result<T, F>> {

    override fun onChanged(result: Result<T, F>) {
        onResponse(result)
        when (result) {
            is Result.Error -> errorResponse(result.exception)
            is Result.Fail -> failResponse(result.data)
            is Result.Success -> successResponse(result.data)
        }
    }

    open fun onResponse(result: Result<T, F>) {}
    abstract fun successResponse(responseData: T)

    open fun failResponse(failResponseData: F?) {
        
        // When failResponseData is null, the safe call yields null and the toast text reads
        // "null".
        Toast.makeText(context, "${failResponseData?.message}", Toast.LENGTH_LONG).show()
    }

    open fun errorResponse(exception: Throwable) {

        Toast.makeText(context, "${exception.message}", Toast.LENGTH_LONG).show()
    }
}
