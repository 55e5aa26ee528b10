/*
 * Runs scanning and collection of parcels for one pickup task. A scanned number that is neither in
 * the list nor already in flight goes to Type6Service.typeSixPickup, either directly when the
 * profile is trusted or after a ParcelService detail lookup. A successful reply is put at the head
 * of orderList. orderList, the adapter, the COD and parcel counters and the PickupActivity's
 * detail objects are kept in step on pickup, on delete from a confirmation dialog, and on weight
 * edits returned from KeeperChangeWeightFragment under request code 403. On resume the fragment
 * also reads the call log for the last outgoing call to the sender.
 */
package com.velmebex.express.pickup.type6.scan

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.provider.CallLog
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.velmebex.constants.DeviceConstants
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type6.TypeSixParcelAdapter
import com.velmebex.express.task.Type6Service
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.Type6PickupRequest
import com.velmebex.express.task.data.TypeSixOrderData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.weight.KeeperChangeWeightFragment
import com.velmebex.widget.dialog.LoadingDialog
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_t6_pick_up.*
import org.jetbrains.anko.alert
import retrofit2.Retrofit

class T6BigCustPickupFragment : BaseScanFragment() {
    /**
     * Pickup id sent with deletePick when a parcel is removed from this pickup.
     */
    var mPickUpId = ""
    protected var mAdapter: TypeSixParcelAdapter? = null
    private var parcelData: ParcelData? = null
    /**
     * True while a pickup request and its loading dialog are active; scanResult ignores every scan
     * until the finally block clears it.
     */
    var isShowing = false
    private val orderList = arrayListOf<TypeSixOrderData>()
    /**
     * Read through userInfo!! while the fragment is constructed, so construction throws if no user
     * info is loaded; onViewPrepared may later replace this value.
     */
    private var standardPriceRule: String = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.standard_price_rule
    private val storePriceRule = UserDataServiceFileImpl.getInstance().userInfo!!.price_rule_case.store_price_rule
    /**
     * Duration column of the newest matching call-log row, left unchanged when the query returns
     * no rows.
     */
    var callDuration: Long = 0L
    /**
     * Number of listed parcels with cod_enabled set, raised on pickup and lowered on delete, and
     * shown in cod_number.
     */
    private var codCount = 0
    /**
     * Parcel number of the pickup in flight, compared in scanResult so a repeat scan of it is
     * refused; reset to empty in pickup's finally block.
     */
    private var mPno = ""
    override fun getLayoutRes() = R.layout.fragment_t6_pick_up

    private fun initListener() {
        // Opens the detail screen for the tapped row; position indexes orderList, which the
        // adapter is built on.
        lv_pickup.setOnItemClickListener { _, _, position, _ ->
            val fragment = ParcelDetailFragment()
            val bundle = Bundle().apply {
                putString("pno", orderList[position].pno)
                putBoolean("price_realness", true)
            }
            fragment.arguments = bundle
            start(fragment)
        }
        mAdapter?.setWeightListener(object : TypeSixParcelAdapter.ParcelActionListener {
            override fun onDelete(item: TypeSixOrderData) {
                // Declared before it is assigned so the button listeners inside the builder can
                // dismiss it; they only run after show, when it is set.
                var dialog: Dialog? = null
                dialog = requireActivity().alert {
                    customView =
                        LayoutInflater.from(context)
                            .inflate(R.layout.dialog_delete_pick_up, null)
                            .also { view ->
                                view.findViewById<TextView>(R.id._order_id).text = item.pno
                                view.findViewById<TextView>(R.id._order_receptor).text = item.dst_name
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_left).setOnClickListener {
                                    // On a non-null reply the item is removed from orderList and
                                    // from the activity's mType6PickDetail, and both counters are
                                    // recomputed. A null reply leaves the list unchanged, but the
                                    // dialog still closes.
                                    lifecycleScope.launchWhenCreated {
                                        try {
                                            Retrofit.Builder()
                                                .client(OKHttpWrapper.getClientInstance())
                                                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                                                .baseUrl(fetchCallUrl())
                                                .build()
                                                .create(Type6Service::class.java)
                                                .deletePick(mPickUpId, item.pno)
                                                .awaitFlashResponse()?.let {
                                                    orderList.remove(item)
                                                    mAdapter?.setDataChange(orderList)
                                                    mAdapter?.notifyDataSetChanged()
                                                    if (item.cod_enabled) {
                                                        // Lowered only for COD items, matching the increment
                                                        // in pickup.
                                                        codCount--
                                                    }
                                                    cod_number?.text = codCount.toString()
                                                    pick_number?.text = orderList.size.toString()
                                                    (_mActivity as? PickupActivity)?.mType6PickDetail?.apply {
                                                        // Keeps the activity's shared parcel count and list
                                                        // in step with the shortened local list.
                                                        parcel_number--
                                                        parcel_info_list.remove(item)
                                                    }
                                                }
                                        } catch (e: IOException) {
                                            Toast.makeText(
                                                requireActivity(),
                                                R.string.network_is_unreachable,
                                                Toast.LENGTH_SHORT
                                            ).show()
                                        } finally {
                                            // Runs after success, null reply or network failure
                                            // alike, so the dialog never stays open after a tap on
                                            // the confirm button.
                                            dialog?.dismiss()
                                        }
                                    }
                                }
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_right).setOnClickListener {
                                    dialog?.dismiss()
                                }
                            }
                }.build() as Dialog
                dialog.show()
            }

            override fun onWeightChange(position: Int, item: TypeSixOrderData) {
                val f = KeeperChangeWeightFragment()
                f.arguments = Bundle().apply {
                    // The current weight and dimensions of the row are sent so the weight screen
                    // starts from the stored values.
                    val order = orderList[position]
                    putSerializable(
                        "weightData", WeightData(
                            order.exhibition_weight,
                            order.store_height,
                            order.store_width,
                            order.store_length
                        )
                    )
                    putInt("position", position)
                    putString("pno", order.pno)
                    // Falls back to 0 when the activity or its pickup profile is not available.
                    putInt("priceStyle", (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.weighing_category ?: 0)
                }
                // Request code 403 is matched in onFragmentResult, which writes the edited values
                // back into this row.
                extraTransaction()
                    .startForResultDontHideSelf(f, 403)
            }

        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Second step of device selection: the chosen device's name and address are stored, and
        // the cached parcelData is cleared.
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN &&
            resultCode == Activity.RESULT_OK
        ) {
            (data?.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData)?.let {
                ConfigurationReader.updateBt(it.name, it.address)
            }
            parcelData = null
        }
        // First step: a successful connect request opens the device list, whose result comes back
        // under REQUEST_DEVICE_SCAN.
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT &&
            resultCode == Activity.RESULT_OK
        ) {
            startActivityForResult(Intent(context, DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // The returned bundle must carry position and weightData; the cast on weightData fails if
        // it is absent.
        if (requestCode == 403 && resultCode == Activity.RESULT_OK && data != null) {
            val position = data.getInt("position")
            val weightData = data.getSerializable("weightData") as WeightData
            // changeWeightReturn is optional; when present, the server's recalculated totals and
            // its parcel list replace the activity's pickup detail values.
            data.getSerializable("changeWeightReturn")?.let {
                it as ChangeWeightData
                (_mActivity as? PickupActivity)?.mPickupDetail?.apply {
                    total_amount = it.pickup_total_amount
                    total_weight = it.pickup_total_weight
                    deductions_amount = it.deductions_amount
                    deducted_total_amount = it.deducted_total_amount
                    receivable_amount = it.receivable_amount
                    collected_parcels.apply {
                        clear()
                        addAll(it.parcel_info_list)
                    }
                }
            }
            orderList[position].also {
                it.exhibition_weight = weightData.weight
                // Missing dimensions are stored as 0, since the row fields are not nullable.
                it.store_height = weightData.height ?: 0
                it.store_length = weightData.length ?: 0
                it.store_width = weightData.width ?: 0
            }
            mAdapter?.setDataChange(orderList)
        }

    }

    override fun onResume() {
        super.onResume()
        // Only runs when the pickup task is known, because its src_phone is the number matched in
        // the query.
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail != null) {
            // Reads the duration of the latest outgoing call to the sender within the last day
            loaderManager.initLoader(0, null, object : LoaderManager.LoaderCallbacks<Cursor> {
                override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
                    val uri = CallLog.Calls.CONTENT_URI
                    val projection = arrayOf(CallLog.Calls.NUMBER, CallLog.Calls.DURATION, CallLog.Calls.TYPE)
                    val selection = CallLog.Calls.NUMBER + " = ? and " + CallLog.Calls.TYPE + " = ? and " + CallLog.Calls.DATE + " > ?"
                    // The date bound is 24 × 3600 × 1000 = 86,400,000 ms before now, so only calls
                    // from the past day match; the product fits in Int before it is subtracted
                    // from the Long time.
                    val selectionArgs = arrayOf((_mActivity as? PickupActivity)?.mPickTaskDetail?.src_phone, Integer.toString(CallLog.Calls.OUTGOING_TYPE), (System.currentTimeMillis() - 24 * 3600 * 1000).toString())
                    // Appending limit 1 to the default sort order returns at most one row, the
                    // first in that order.
                    val sortOrder = CallLog.Calls.DEFAULT_SORT_ORDER + " limit 1"
                    return CursorLoader(_mActivity, uri, projection, selection, selectionArgs, sortOrder)
                }

                override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
                    if (data.moveToFirst()) {
                        callDuration = data.getLong(data.getColumnIndex(CallLog.Calls.DURATION))
                    }

                }

                override fun onLoaderReset(loader: Loader<Cursor>) {}

            })
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // The adapter wraps orderList itself, so adding to or removing from that list changes what
        // the adapter is given.
        customer_name.tvMiddle.text = (_mActivity as? PickupActivity)?.mPickTaskDetail?.src_name
        mAdapter = TypeSixParcelAdapter(_mActivity.applicationContext, orderList, true)
        lv_pickup.adapter = mAdapter
        (_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.price_rule?.also {
            if (it.isNotEmpty()) {
                standardPriceRule = it
            }
        }
        if (!storePriceRule.isNullOrEmpty()) {
            if ((_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.use_self_price != true) {
                standardPriceRule = storePriceRule
            }
        }
        // Called only after mAdapter exists, since both row listeners are attached to it through a
        // safe call.
        initListener()
        // Sets an OK result for this fragment as soon as its view is ready; pickup sets it again
        // after each successful collection.
        setFragmentResult(Activity.RESULT_OK, Bundle())
    }

    protected fun pickup(pno: String, weightData: WeightData?, fromScanner: Boolean) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // Set before the coroutine starts, so a scan that arrives while the request is pending is
        // rejected at once.
        isShowing = true
        mPno = pno
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(Type6Service::class.java)
                    .typeSixPickup(
                        Type6PickupRequest((_mActivity as? PickupActivity)?.mPickTaskDetail!!.id.toString(), pno),
                        fromScanner
                    )
                    .awaitFlashResponse(toastOnError = true)?.data?.let {
                        // Runs only when the reply and its data are non-null; an error reply
                        // handled inside awaitFlashResponse shows a toast and changes nothing
                        // here.
                        setFragmentResult(Activity.RESULT_OK, Bundle())
                        (_mActivity as? PickupActivity)?.mType6PickDetail?.apply {
                            isCollected = true
                            // Server values below replace the local totals and the parcel count
                            // just raised.
                            parcel_number++
                            if (parcel_info_list == null) parcel_info_list = mutableListOf()
                            parcel_info_list!!.add(0, it.parcel_info)
                            total_weight = it.total_weight
                            total_amount = it.total_amount
                            parcel_number = it.parcel_number
                            deducted_total_amount = it.deducted_total_amount
                            coupon_use_amount = it.coupon_use_amount
                            receivable_amount = it.receivable_amount
                            deductions_amount = it.deductions_amount
                            vat_cod_pundage_amount = it.vat_cod_poundage_amount
                        }
                        (_mActivity as? PickupActivity)?.mPickTaskDetail?.start_enabled = true
                        // New parcels go to the head of the list, so the newest pickup is shown
                        // first.
                        orderList.add(0, it.parcel_info)
                        mAdapter?.updateOne(it.parcel_info)
                        if (it.parcel_info.cod_enabled) {
                            codCount++
                        }
                        cod_number?.text = codCount.toString()
                        pick_number?.text = orderList.size.toString()
                    }
            } catch (error: FlashErrorResponse) {
                // Error code 100112 starts a new login instead of showing the server's message.
                if (error.errorResponse.code == 100112) {
                    Login.instance.reLogin()
                } else
                    Toast.makeText(requireActivity(), error.errorResponse.message, Toast.LENGTH_LONG).show()
            } catch (e: IOException) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                // The finally block frees the scan guard and the in-flight number after success
                // and after every caught or uncaught failure.
                loadingDialog.dismiss()
                isShowing = false
                mPno = ""
            }

        }
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (isShowing) return
        // A scan is refused if it equals the number in flight or any number already listed.
        // Otherwise a trusted profile collects at once, and any other profile first fetches the
        // parcel detail. The last else belongs to the outer if.
        if ((mPno != orderId) and !(orderList.any { it.pno == orderId }))
            if ((_mActivity as? PickupActivity)?.mPickupDetail?.profile_info?.trusted_enabled == true) {
                pickup(orderId, null, isFromScanner)
            } else {
                toChangeWeight(orderId, isFromScanner)
            } else {
            Toast.makeText(requireActivity(), R.string.already_pickup, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Loads the parcel's detail, builds a WeightData from its stored weight and dimensions, and
     * passes both on to pickup. A null reply ends the coroutine without a pickup.
     */
    protected fun toChangeWeight(pno: String, isFromScanner: Boolean) {
        lifecycleScope.launchWhenCreated {
            try {
                Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getParcelDetail(pno, isFromScanner)
                    .awaitFlashResponse()?.data?.also {
                        // When titleBar is null the coroutine returns without starting a pickup,
                        // so no loading dialog is shown.
                        titleBar ?: return@launchWhenCreated
                        pickup(pno, WeightData(it.exhibition_weight, it.store_height, it.store_width, it.store_length), isFromScanner)
                    }
            } catch (e: IOException) {
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        const val REQUEST_SCAN_CODE = 121
    }
}
