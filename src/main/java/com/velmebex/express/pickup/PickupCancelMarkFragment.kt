package com.velmebex.express.pickup

import android.view.View
import android.widget.TextView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.task.TaskService
import com.velmebex.ids.ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.coroutines.launch
import org.jetbrains.anko.alert
import retrofit2.Retrofit

class PickupCancelMarkFragment : BaseTagFragment() {
    fun initResource() {
        // Blocks input with a non-cancelable loading dialog until the reasons load; it is
        // dismissed after whichever branch runs.
        launch {
            val dialog = LoadingDialog(_mActivity)
            dialog.setCancelable(false)
            dialog.show()
            when {
                // Branches are tried in order, so lazada_enabled true wins over
                // special_customer_type 8 or 2. Null pickupData or null fields count as no match.
                pickupData?.lazada_enabled == true || pickupData?.special_customer_type == 1 -> {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.t.a.a.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getLazadaCancelReason()
                        .awaitFlashResponse()?.let { resultData ->
                            // A reason with sub reasons becomes one item per sub reason, keyed by the parent code
                            val it = resultData.data?.map {
                                // For example, code 5 with sub codes 51 and 52 yields two items,
                                // both code 5, with firstReason 51 and 52.
                                if (!it.sub_reason_list.isNullOrEmpty()) it.sub_reason_list!!.map { reason ->
                                    ConfigItem(
                                        it.code,
                                        reason.meassage,
                                        firstReason = reason.code
                                    )
                                } else {
                                    arrayListOf(
                                        ConfigItem(it.code, it.meassage)
                                    )
                                }
                            }?.flatten()
                            // A null response or null data leaves listMaker unchanged, but
                            // initView still runs.
                            it?.let { itTemp ->
                                listMaker.addAll(itTemp)
                            }
                        }
                    initView()
                }
                pickupData?.special_customer_type == 8 -> {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.t.a.a.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getBoxCancelReason()
                        .awaitFlashResponse()?.let { resultData ->
                            val it = resultData.data?.map {
                                ConfigItem(it.code, it.meassage)
                            }
                            it?.let { itTemp ->
                                listMaker.addAll(itTemp)
                            }
                        }
                    // Only type 8 hides the title tips.
                    requireView().findViewById<TextView>(ViewIds._title_tips).visibility = View.GONE
                    initView()
                }
                pickupData?.special_customer_type == 2 -> {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.t.a.a.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(TaskService::class.java)
                        .getShopeeCancelReason()
                        .awaitFlashResponse()?.let { resultData ->
                            val it = resultData.data?.map {
                                ConfigItem(it.code, it.message)
                            }
                            it?.let { itTemp ->
                                listMaker.addAll(itTemp)
                            }
                        }
                    initView()
                }
                else -> {
                    // Unlike the request branches, initView runs here only when the config list is
                    // non-null.
                    ConfigurationReader.instance().getCancelTaskMarkConfigListFromJson(
                        "marker_category",
                        2,
                        6
                    )?.let { listTemp ->
                        listMaker.addAll(listTemp)
                        initView()
                    }
                }
            }
            dialog.dismiss()
            // Covers a failed request, null data and an empty reason list alike: the alert appears
            // only when nothing was added.
            if (listMaker.isEmpty()) {
                requireActivity().alert {
                    createEmptyListAlert(this@PickupCancelMarkFragment)
                }.show()
            }
        }
    }
}
