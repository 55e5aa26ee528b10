/*
 * Runs a print job as a chain of suspendable stages, ordered by PrintState. printWrapper skips the
 * stages the given state has already passed. It stops early when a pre-hook returns true,
 * connectDevice returns null, or no parcel data can be found. Otherwise it prints through
 * DeliveryHelper's delivery service and passes the outcome to afterPrint.
 */
package com.velmebex.express.print

import com.velmebex.express.helper.DeliveryHelper
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PrintParamsData
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

abstract class PrintAction {

    /**
     * The open pre-hooks all default to false, meaning continue; a subclass returns true to halt
     * printWrapper at that stage.
     */
    protected open suspend fun beforeConnect(): Boolean {
        return false
    }

    protected open suspend fun afterConnect(): Boolean {
        return false
    }

    protected open suspend fun beforePrint(data: ParcelData): Boolean {
        return false
    }

    protected open suspend fun printParcel(data: ParcelData, param: PrintParamsData): Boolean {
        // Adding Dispatchers.Default to the caller's context keeps its Job and other elements
        // while moving the service call onto the Default dispatcher.
        return withContext(coroutineContext + Dispatchers.Default) {
            DeliveryHelper.deliveryService.printParcel(data, param)
        }
    }

    protected abstract suspend fun afterPrint(data: ParcelData, result: Boolean)

    protected abstract suspend fun getParcelData(): ParcelData?

    protected abstract suspend fun getParcelDataWrapper(): ParcelData?

    // Runs every stage from the given state onward; a hook returning true stops the flow.
    open suspend fun printWrapper(
        state: PrintState = PrintState.Init,
        data: ParcelData? = null,
        param: PrintParamsData? = PrintParamsData(false),
    ) {
        if (state < PrintState.BeforeConnect && beforeConnect()) {
            return
        }
        if (state < PrintState.Connect && connectDevice() == null) {
            return
        }
        if (state < PrintState.AfterConnect && afterConnect()) {
            return
        }
        // Explicitly passed data wins; otherwise getParcelDataWrapper supplies it, and a null
        // result ends the flow silently before beforePrint.
        val parcelData = data ?: getParcelDataWrapper() ?: return
        if (state < PrintState.BeforePrint && beforePrint(parcelData)) {
            return
        }
        // A state at Print or later returns here, so printParcel and afterPrint never run for it.
        if (state >= PrintState.Print) {
            return
        }
        // A null param falls back to PrintParamsData(false), matching the default argument.
        afterPrint(parcelData, printParcel(parcelData, param ?: PrintParamsData(false)))
    }

    abstract fun connectDevice(): Pair<String, String>?
}
