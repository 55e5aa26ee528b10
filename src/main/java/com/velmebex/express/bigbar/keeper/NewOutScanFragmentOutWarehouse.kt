/*
 * Sends one out-of-warehouse scan for an order to the server and, on success, puts the returned
 * parcel at the top of the fragment's scan list. Server error codes are routed to dialogs, a print
 * flow, re-login or a toast. hintOutError lets the user confirm a rescan through outWarehouse with
 * one check switched off, while hintOutErrorNotContinue only reports the message. pnoId is cleared
 * after every attempt.
 */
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
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.express.update.R as UpdateR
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
        // A new ParcelService is built on each call, using the shared OkHttp client, Gson
        // conversion and the base URL from fetchCallUrl.
        val netService = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(ParcelService::class.java)

        val responseData = netService.outWarehouseScan(
            orderId,
            OutScanBody(
                next_store_id = mNextStation!!.id,
                transportion_category = typeTrans,
                transportion_key = if (typeTrans == 1) {
                    // Transport type 1 sends no key and takes the line and proof from proofData
                    // instead.
                    null
                } else {
                    // The key is the typeKey text with the order id removed, so "K7ORD1" with
                    // orderId "ORD1" sends "K7".
                    requireView().findViewById<TextView>(ViewIds.typeKey).text.toString()
                        .replace(
                            orderId,
                            ""
                        )
                },
                van_line_id = if (proofData != null && typeTrans == 1) {
                    proofData?.van_line_id
                } else {
                    mLineData?.id
                },
                exist_dst = normal,
                shipment_switch = shipment_switch,
                proof_id = if (typeTrans == 1) proofData?.id else null,
                skipped_enabled = skippedEnabled,
                check_or_not = check_hub_to_hub,
                from_scanner = isFromScanner,
                image_keys = inputData?.image_keys,
                parcel_scan_manual_import_category = inputData?.input_reason_category,
                illegal_bar_code = inputData?.illegal_bar_code,
                manual_import_reason = inputData?.manual_import_reason
            ),
            isFromScanner
        ).awaitFlashResponse(throwOnUnhandled = true)

        // The view may already be gone when the response arrives
        val typeView = view?.findViewById<TextView>(ViewIds.typeKey).also {
            // The field is rewritten without the order id so the next scan does not start with the
            // previous one.
            if (it != null) {
                val reason = it.text.toString().replace(orderId, "")
                it.text = reason
            }
        }

        // Only code 1 with the view still attached updates the list.
        if (typeView != null && responseData?.code == 1) {
            val data = responseData.data
            // This skips duplicates; a parcel matches an existing item by pno or by pack_no, and
            // null fields never count as a match.
            if (data != null &&
                (scanList.none { item ->
                    (item.pno != null && item.pno == data.pno) ||
                        (item.pack_no != null && item.pack_no == data.pack_no)
                })
            ) {
                // Newest scans go first, and the counter shows the list size.
                scanList.add(0, data)
                adapter.updateData(scanList)
                requireView().findViewById<TextView>(ViewIds.arrival_number).text =
                    "${scanList.size}"
                if (data.speed_enabled) {
                    MiscUtils.playSound(R.raw.speed)
                }
            }
        }
    } catch (error: FlashErrorResponse) {
        // The server code picks the follow-up: 101602, 101804, 101863 and 101205 offer a retry,
        // 101861 only informs, and 101801 starts printing.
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
                // The callback keeps the same order, scanner flag and input data, so the scan can
                // be repeated after printing.
                mPrintAction = OutWarehousePrintCallback(
                    OutWarehouseCallback(this@outWarehouse, orderId, isFromScanner, inputData),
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
                // Code 100112 triggers a re-login instead of a message.
                Login.instance.reLogin()
            }
            else -> Toast.makeText(
                requireActivity(),
                error.errorResponse.message,
                Toast.LENGTH_LONG
            ).show()
        }
        // Every handled error code plays replace_printing, except 101801, which plays
        // operate_fail.
        if (error.errorResponse.code != 101801) {
            MiscUtils.playSound(R.raw.replace_printing)
        } else {
            MiscUtils.playSound(R.raw.operate_fail)
        }
    } finally {
        // This runs on success, on a server error and on any other exception.
        pnoId = ""
    }
}

/**
 * 出库失败, 可继续: shows the server's message (under title when given); confirming scans the
 * parcel again with the check the server complained about switched off: normal false sends
 * exist_dst false (the parcel is still out, 101205), outerSealHit false sends shipment_switch false
 * (101863), and otherwise the hub-to-hub sorting check is skipped (101602, 101804).
 */
internal fun NewOutScanFragment.hintOutError(
    orderId: String,
    message: String?,
    normal: Boolean = true,
    title: String? = null,
    isScan: Boolean,
    outerSealHit: Boolean = true,
    inputData: InputData?
) {
    // The cancel and confirm labels come from the update module's strings.
    HintDialog(requireActivity()).apply {
        title?.let { setTitle(it) }
        setMessage(message ?: "")
        setButtonMessage(getString(UpdateR.string.cancel), getString(UpdateR.string.confirm))
        setListener(object : HintDialog.ButtonClickListener {
            // Cancel takes no action, so the scan is not retried.
            override fun leftClick() {
            }

            override fun rightClick() {
                // check_hub_to_hub is true whenever normal or outerSealHit is false. For example,
                // 101205 (normal false) gives true, 101863 (outerSealHit false) gives true, and
                // 101602 with both defaults gives false.
                outWarehouse(
                    orderId,
                    normal = normal,
                    shipment_switch = outerSealHit,
                    isFromScanner = isScan,
                    check_hub_to_hub = !(normal && outerSealHit),
                    inputData = inputData
                )
            }
        })
        show()
    }
}

/**
 * 出库失败, 不可继续 (101861): only shows the server's message for the scanned order.
 */
internal fun NewOutScanFragment.hintOutErrorNotContinue(orderId: String, message: String?) {
    // The order id is the title, and hintCancelView is called before the buttons are set.
    HintDialog(requireActivity()).apply {
        setTitle(orderId)
        setMessage(message ?: "")
        hintCancelView()
        setButtonMessage(getString(UpdateR.string.confirm), getString(UpdateR.string.cancel))
        // Both listeners are empty, so neither button retries the scan.
        setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
            }

            override fun rightClick() {
            }
        })
        show()
    }
}
