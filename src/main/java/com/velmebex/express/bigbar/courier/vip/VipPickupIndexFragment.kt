/*
 * A VIP pickup entry screen that sends the courier into one of four pickup flows from button taps.
 * The two store buttons push store-choosing fragments straight away. The Lazada and Shopee buttons
 * first show a loading dialog that cannot be cancelled, build a Retrofit client on fetchCallUrl()
 * and ask ParcelService for an uncompleted delivery order. If one comes back, a PickupData is
 * built from its profile_info and PickupActivity is started to host QuickPickDetailFragment.
 * Otherwise Lazada pushes SpecialPickupInputFragment, and Shopee fetches customer info and pushes
 * CustomerPickupInputFragment. onViewPrepared wires every listener, so no tap does anything before
 * it runs.
 */
package com.velmebex.express.bigbar.courier.vip

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.pickup.CustomerPickupInputFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.SpecialPickupInputFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.pickup.type4.ChooseStoreFragment
import com.velmebex.express.pickup.type5.JDChooseStoreFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_vip_index.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

class VipPickupIndexFragment : LoggingFragment() {
    companion object {
        /**
         * LAZADA_TYPE is the value the lazada button passes into getLazadaInfo.
         */
        const val LAZADA_TYPE = 1
        const val SHOPEE_TYPE = 2
    }

    // 获取 Lazada 信息
    private fun getLazadaInfo(type: Int) {
        // The coroutine is tied to the fragment's lifecycleScope, so it is cancelled when the
        // fragment is destroyed, even if a network call is still in flight.
        lifecycleScope.launchWhenCreated {
            // The dialog is handed into also as it, so the same instance is dismissed once the
            // call returns.
            LoadingDialog(_mActivity).apply {
                setCancelable(false)//点击其他区域不能取消loading
                show()
            }.also {
                // 先去判断 有没有交付单
                val unCompletedType2Call = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getUncompletedList()
                // This suspends until the uncompleted-list call finishes. A null response and a
                // response with null data are handled the same way: both go to the elvis branch
                // below.
                val responseData = unCompletedType2Call.awaitFlashResponse()
                // The dialog is dismissed before branching, so neither the detail path nor the
                // special-input path leaves it on screen.
                it.dismiss()

                // 有未完成的交付单时直接进入揽收详情
                responseData?.data?.let { detail ->
                    var f = Bundle().apply {
                        putSerializable(
                            "pickTaskDetail", PickupData(
                                detail.ticket_pickup_id!!,
                                (System.currentTimeMillis() / 1000).toDouble(),
                                1,
                                "",
                                1,
                                "",
                                if (detail.profile_info != null) detail.profile_info?.name else "",
                                detail.profile_info?.major_mobile ?: "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                0.0,
                                0.0,
                                if (detail.profile_info != null) detail.profile_info!!.settlement_category!! else 1,
                                if (detail.profile_info != null) detail.profile_info!!.settlement_category_text!!
                                else getString(R.string.nowPay),
                                "0m",
                                0,
                                0,
                                "",
                                false,
                                1,
                                1,
                                "",
                                0.0,
                                detail.profile_info?.customer_type_category ?: 0,
                                detail.profile_info?.customer_type_category_text ?: "",
                                7,
                                "",
                                0,
                                3,
                                "",
                                "",
                                true,
                                null,
                                getString(R.string.scanPickHint),
                                if (detail.profile_info?.weighing_category == 1)
                                    getString(R.string.onlyWeight) + "\n" + getString(R.string.hintChangeOrderAboutWage)
                                else
                                    getString(R.string.hintChangeOrderAboutWage),
                                null,
                                client_id = detail.profile_info?.client_id,
                                pickup_approve_record_id = null,
                                special_customer_type = detail.profile_info?.special_customer_type
                            )
                        )
                        // The raw order is also stored under type3_detail, so the target fragment
                        // gets both the built PickupData and the server object.
                        putSerializable("type3_detail", detail)
                    }
                    // Anko builds an Intent whose extras are the target fragment's canonical name
                    // and the bundle, then starts PickupActivity with it.
                    AnkoInternals.internalStartActivity(
                        requireActivity(),
                        PickupActivity::class.java,
                        arrayOf<Pair<String, Any?>>(
                            "fragment_class_name" to QuickPickDetailFragment::class.java.canonicalName,
                            "params" to f
                        )
                    )
                    // Returning here ends the coroutine, so the elvis branch below never runs
                    // after the activity has been started.
                    return@launchWhenCreated

                } ?: let {
                    // This branch is reached only when no uncompleted order came back. It pushes
                    // the special input screen with special_type 1.
                    this@VipPickupIndexFragment.start(SpecialPickupInputFragment().apply {
                        arguments = Bundle().apply { putInt("special_type", 1) }
                    })
                    // This return ends the coroutine after the special input screen has been
                    // pushed.
                    return@launchWhenCreated

                }
            }

        }
    }

    /**
     * Opens the store-choosing screen that the JD button leads to.
     */
    private fun openJDChooseStore() {
        start(JDChooseStoreFragment())
    }
    /**
     * Opens the store-choosing screen that the sevenElven button leads to.
     */
    private fun openChooseStore() {
        start(ChooseStoreFragment())
    }
    /**
     * The views come from the synthetic layout import, so this must run only after the view
     * exists, which onViewPrepared ensures.
     */
    private fun initListener() {
        sevenElven.setOnClickListener {
            openChooseStore()
        }
        JD.setOnClickListener {
            openJDChooseStore()
        }
        // Only Lazada passes a type. Shopee calls its own method, which falls through to a
        // customer-info lookup.
        lazada.setOnClickListener {
            getLazadaInfo(LAZADA_TYPE)
        }
        shopee.setOnClickListener {
            getShopeeInfo()
        }
        // Back delegates to the hosting activity rather than popping this fragment directly.
        titleBar.back.setOnClickListener { _mActivity.onBackPressed() }
    }

    /**
     * userInfo may be null, and then the layout stays visible.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        UserDataServiceFileImpl.getInstance().userInfo.let {
            // A store_category of 6 hides parentLayout. Listeners are still attached below, so any
            // buttons outside that layout keep working.
            if(it != null && it.store_category==6){
                parentLayout.visibility = View.GONE
            }
        }
        initListener()
    }

    /**
     * The first half mirrors getLazadaInfo. The difference is what happens when no uncompleted
     * order exists: instead of the special input screen, it loads Shopee customer info.
     */
    private fun getShopeeInfo() {
        lifecycleScope.launchWhenCreated {
            LoadingDialog(_mActivity).apply {
                setCancelable(false)//点击其他区域不能取消loading
                show()
            }.also {
                // 先去判断 有没有交付单
                val unCompletedType2Call = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getUncompletedList()
                // As in the Lazada path, a null response or null data skips the detail launch.
                val responseData = unCompletedType2Call.awaitFlashResponse()
                it.dismiss()

                // 有未完成的交付单时直接进入揽收详情
                responseData?.data?.let { detail ->
                    var f = Bundle().apply {
                        // The PickupData is built exactly as in getLazadaInfo, with the same !!
                        // rules on ticket_pickup_id and the settlement fields.
                        putSerializable(
                            "pickTaskDetail", PickupData(
                                detail.ticket_pickup_id!!,
                                (System.currentTimeMillis() / 1000).toDouble(),
                                1,
                                "",
                                1,
                                "",
                                if (detail.profile_info != null) detail.profile_info?.name else "",
                                detail.profile_info?.major_mobile ?: "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                "",
                                0.0,
                                0.0,
                                if (detail.profile_info != null) detail.profile_info!!.settlement_category!! else 1,
                                if (detail.profile_info != null) detail.profile_info!!.settlement_category_text!!
                                else getString(R.string.nowPay),
                                "0m",
                                0,
                                0,
                                "",
                                false,
                                1,
                                1,
                                "",
                                0.0,
                                detail.profile_info?.customer_type_category ?: 0,
                                detail.profile_info?.customer_type_category_text ?: "",
                                7,
                                "",
                                0,
                                3,
                                "",
                                "",
                                true,
                                null,
                                getString(R.string.scanPickHint),
                                if (detail.profile_info?.weighing_category == 1)
                                    getString(R.string.onlyWeight) + "\n" + getString(R.string.hintChangeOrderAboutWage)
                                else
                                    getString(R.string.hintChangeOrderAboutWage),
                                null,
                                client_id = detail.profile_info?.client_id,
                                pickup_approve_record_id = null,
                                special_customer_type = detail.profile_info?.special_customer_type
                            )
                        )
                        putSerializable("type3_detail", detail)
                    }
                    // This starts PickupActivity with QuickPickDetailFragment and the bundle, the
                    // same way the Lazada path does.
                    AnkoInternals.internalStartActivity(
                        requireActivity(),
                        PickupActivity::class.java,
                        arrayOf<Pair<String, Any?>>(
                            "fragment_class_name" to QuickPickDetailFragment::class.java.canonicalName,
                            "params" to f
                        )
                    )
                    // This return keeps the customer-info request below from running once an
                    // uncompleted order has opened the detail screen.
                    return@launchWhenCreated

                }
                // 没有交付单时获取 Shopee 客户信息
                val shopeeUserInfosCall = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .getShopeeUserInfos()
                // This second request runs only when the first found no uncompleted order.
                val response = shopeeUserInfosCall.awaitFlashResponse()
                it.dismiss()

                // If the response or its data is null, return@let leaves the lambda. The coroutine
                // then ends and the courier stays on this screen with no message.
                response?.let { resp ->
                    val userData = resp.data ?: return@let
                    // The customer data is passed as a serializable userinfo argument to the input
                    // fragment pushed here.
                    this@VipPickupIndexFragment.start(CustomerPickupInputFragment().apply {
                        arguments = Bundle().apply { putSerializable("userinfo", userData) }
                    })
                }
            }

        }
    }

    /**
     * The screen's views come from this layout, so the synthetic view references used above must
     * exist in it.
     */
    override fun getLayoutRes(): Int = R.layout.fragment_vip_index

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
