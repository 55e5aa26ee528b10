package com.velmebex.express.bigbar.keeper

import android.widget.TextView
import android.widget.Toast
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.OutScanBody
import com.velmebex.express.util.MiscUtils
import com.velmebex.ids.R.id as ViewIds
import retrofit2.Retrofit

/**
 * 新出仓扫描 - 出仓扫描主逻辑（协程版）。
 */
internal suspend fun NewOutScanFragment.outWarehouse(
    orderId: String,
    normal: Boolean,
    shipment_switch: Boolean,
    skippedEnabled: Boolean,
    check_hub_to_hub: Boolean,
    inputData: InputData?,
    isFromScanner: Boolean
) {
    try {
        val netService = Retrofit.Builder()
            .client(OKHttpWrapper.clientInstance)
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)

        // FlashErrorResponse failures are dispatched by code in the catch below; other exceptions
        // are not caught here.
        val responseData = netService.outWarehouseScan(
            orderId,
            OutScanBody(
                next_deliver_id = mNextStation!!.id,
                type_trans = typeTrans,
                booking_reason = if (typeTrans == 1) {
                    // booking_reason is sent only when typeTrans is not 1, and proof_id only when
                    // it is 1.
                    null
                } else {
                    // requireView throws if the view is detached, before any request is sent.
                    requireView().findViewById<TextView>(ViewIds.typeKey).text.toString()
                        .replace(
                            orderId,
                            ""
                        )
                },
                van_line_id = if (proofData != null && typeTrans == 1) {
                    // The proof's van line wins only for typeTrans 1 with proof data; otherwise
                    // the selected line is used.
                    proofData?.van_line_id
                } else {
                    mLineData?.id
                },
                is_continue = normal,
                part_proof_print = shipment_switch,
                proof_id = if (typeTrans == 1) proofData?.id else null,
                mark_skin_switch = skippedEnabled,
                check_start_hub_to_dest_hub_sorting = check_hub_to_hub,
                check_scan_order = isFromScanner,
                image_keys = inputData?.image_keys,
                input_reason_category = inputData?.input_reason_category,
                illegal_bar_code = inputData?.illegal_bar_code,
                manual_import_reason = inputData?.manual_import_reason
            ),
            isFromScanner
        ).awaitFlashResponse(throwOnUnhandled = true)

        // The view may already be gone when the response arrives
        val typeView = view?.findViewById<TextView>(ViewIds.typeKey).also {
            if (it != null) {
                // Strips the order id from the reason text, the same transformation used for
                // booking_reason.
                val reason = it.text.toString().replace(orderId, "")
                it.text = reason
            }
        }

        // The scan is recorded only when the view still exists and the response code is 1.
        if (typeView != null && responseData?.code == 1) {
            val data = responseData.data
            // Duplicate check: a result is skipped if an existing row shares its non-null pno or
            // non-null pack_no; a null pno or pack_no never counts as a match.
            if (data != null &&
                (scanList.none { item ->
                    (item.pno != null && item.pno == data.pno) ||
                        (item.pack_no != null && item.pack_no == data.pack_no)
                })
            ) {
                // Newest scan goes first, and the counter shows the list size, e.g. 3 rows gives
                // "3".
                scanList.add(0, data)
                mAdapter.updateData(scanList)
                requireView().findViewById<TextView>(ViewIds.arrival_number).text =
                    "${scanList.size}"
                if (data.speed_enabled) {
                    MiscUtils.playSound(R.raw.speed)
                }
            }
        }
    } catch (error: FlashErrorResponse) {
        when (error.errorResponse.code) {
            101212 -> {
                showHintDialog(
                    orderId,
                    getString(R.string.operation_failed) + "<br>" +
                        getString(R.string.this_pack_no_not_related_any_parcel) +
                        "<br><font color='red'>" +
                        getString(R.string.sys_already_record) + "</font>"
                )
            }
            101861 -> {
                hintOutErrorNotContinue(orderId, error.errorResponse.message)
            }
            101602, 101804 -> {
                hintOutError(
                    orderId,
                    error.errorResponse.message,
                    isScan = isFromScanner,
                    inputData = inputData
                )
            }
            101863 -> {
                hintOutError(
                    orderId,
                    error.errorResponse.message,
                    isScan = isFromScanner,
                    outerSealHit = false,
                    inputData = inputData
                )
            }
            101801 -> {
                val temp = error.errorResponse.message
                mPrintAction = NewOutWarehousePrintAction(
                    this@outWarehouse,
                    error,
                    this@outWarehouse,
                    orderId,
                    temp
                )
                mPrintAction?.printWrapper()
            }
            101205 -> {
                val temp = getString(R.string.stillOut)
                hintOutError(
                    orderId,
                    error.errorResponse.message,
                    false,
                    temp,
                    isScan = isFromScanner,
                    inputData = inputData
                )
            }
            100112 -> {
                Login.instance.reLogin()
            }
            else -> Toast.makeText(
                requireActivity(),
                error.errorResponse.message,
                Toast.LENGTH_LONG
            ).show()
        }
        // Every caught error code plays a sound after its handler, including 100112 after
        // re-login; 101801 plays operate_fail, all other codes play replace_printing.
        if (error.errorResponse.code != 101801) {
            MiscUtils.playSound(R.raw.replace_printing)
        } else {
            MiscUtils.playSound(R.raw.operate_fail)
        }
    } finally {
        // Runs on success, on handled errors and on any other exception (which propagates), so
        // pnoId is always reset after a scan attempt.
        pnoId = ""
    }
}
