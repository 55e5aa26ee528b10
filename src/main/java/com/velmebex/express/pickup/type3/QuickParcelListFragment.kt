/*
 * Shows the parcels collected for a quick pickup task in a vertical list, lets the courier revoke,
 * edit or preview each one, and prints a return slip over Bluetooth. When the view is prepared it
 * wires the print and back buttons, builds the list and its adapter, then loads the quick pickup
 * detail from ParcelService. That detail is stored on the host PickupActivity as
 * mQuickPickupDetail, and the delete, edit and preview paths, onFragmentResult and printing all
 * read or update it there. Printing prints at once when a printer connection is configured;
 * otherwise it goes through enabling Bluetooth and picking a device, and prints from
 * onActivityResult.
 */
package com.velmebex.express.pickup.type3

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.constants.DeviceConstants
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.adapter.ParcelListAdapter
import com.velmebex.express.bigbar.courier.EditDeviceOrderFragment
import com.velmebex.express.bigbar.courier.EditLabelOrderFragment
import com.velmebex.express.bigbar.courier.PreviewDeviceLabelOrderFragment
import com.velmebex.express.bigbar.courier.PreviewLabelOrderFragment
import com.velmebex.express.bluetooth.DeviceData
import com.velmebex.express.bluetooth.DeviceListActivity
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintBaseFragment
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit

class QuickParcelListFragment : LoggingFragment() {
    /**
     * Created in setupRecyclerView and the same object the RecyclerView holds; getPickDetail
     * reaches it through a safe call, so a detail that arrives before setup does not refresh the
     * list.
     */
    var mAdapter: ParcelListAdapter? = null

    /**
     * Chooses what onActivityResult prints once a device is picked: true prints the quick pickup
     * detail, otherwise the PickupDetailData tagged on the printNoDiscountReturn view. In this
     * class it is only ever assigned true.
     */
    private var useDetailForPrint:Boolean =true

    // region delete

    private fun deleteParcel(id: String, replacementData: ParcelData) {
        // The dialog cannot be dismissed by touching outside it, so the courier cannot start
        // another action until the server replies.
        val progressDialog = LoadingDialog(_mActivity)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.show()
        // launchWhenCreated runs the request only while the fragment lifecycle is at least
        // CREATED, and lifecycleScope cancels it when the fragment is destroyed.
        lifecycleScope.launchWhenCreated {
            // A new Retrofit instance is built for each call on the shared OkHttp client, with its
            // base URL taken from fetchCallUrl(); the awaited result is handled as nullable below.
            val data = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()
                    .create(ParcelService::class.java)
                    .deleteParcel(id).awaitFlashResponse()
            progressDialog.dismiss()
            // Only code 1 with non-null data counts as success. Any other outcome just closes the
            // dialog and leaves the list and totals unchanged. On success, it carries the
            // recalculated amounts copied below.
            data?.takeIf { it.code == 1 }?.data?.let {
                Toast.makeText(requireActivity(), R.string.deleteSuccess, Toast.LENGTH_SHORT).show()
                val quickList = requireView().findViewById<RecyclerView>(ViewIds.quickList)
                val adapter = quickList.adapter as ParcelListAdapter
                // The adapter removes the item by its data object; the click position is not used
                // here.
                adapter.deleteData(replacementData)

                //更新 quickPickupDetail
                val activity = (_mActivity as PickupActivity)
                // Keeps the activity's shared detail in step with the list, so a later print or
                // onFragmentResult refresh does not bring the revoked parcel back. Entries are
                // matched by pno, so copies with the same tracking number that are not the same
                // object also go; two entries with pno X are both removed. They are collected
                // first and removed afterwards, because removing inside forEach would change the
                // list while it is being iterated.
                activity.mQuickPickupDetail?.let { quickPickupDetail ->
                    val deleteList = ArrayList<ParcelData>()
                    quickPickupDetail.collected_parcels.forEach {
                        if (replacementData.pno == it.pno) {
                            deleteList.add(it)
                        }
                    }
                    quickPickupDetail.collected_parcels.removeAll(deleteList)
                    // Removes by equality as well; this does nothing if the pno pass already
                    // dropped the entry.
                    quickPickupDetail.collected_parcels.remove(replacementData)
                    // Amounts, weight and coupon figures are replaced with the server's
                    // recalculated values, not recomputed on the device.
                    quickPickupDetail.deductions_amount = it.deductions_amount
                    quickPickupDetail.deducted_total_amount = it.deducted_total_amount
                    quickPickupDetail.receivable_amount = it.receivable_amount
                    quickPickupDetail.total_amount = it.total_amount
                    quickPickupDetail.total_weight = it.total_weight
                    quickPickupDetail.coupon_use_amount = it.coupon_use_amount
                    quickPickupDetail.vat_cod_poundage_amount = it.vat_cod_poundage_amount
                }

            }
        }
    }

    /**
     * Refetches the quick pickup list for the current task each time the view is prepared or the
     * fragment is shown again. Without a task detail on the activity it does nothing.
     */
    private fun getPickDetail() {
        if ((_mActivity as? PickupActivity)?.mPickTaskDetail == null) {
            return
        }
        lifecycleScope.launchWhenCreated {
            val pickTaskDetail = (_mActivity as? PickupActivity)?.mPickTaskDetail
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.show()
            // The task id is read after the check above, from the same activity field; the
            // response is awaited while the modal dialog is up.
            val data = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(ParcelService::class.java)
                .getQuickList(pickTaskDetail!!.id.toString()).awaitFlashResponse()
            loadingDialog.dismiss()
            // A successful response replaces mQuickPickupDetail as a whole rather than merging
            // into the old one. The view lookup that follows stops the block if the view has
            // already been torn down.
            data?.takeIf { it.code == 1 }?.data?.let {
                (_mActivity as? PickupActivity)?.mQuickPickupDetail = it
                //检查当前View是否存在
                view?.findViewById<Group>(ViewIds.printGroup) ?: return@let
                // Shows the print group only when the state is 2 and at least one parcel is
                // collected; this path never hides it.
                if ((_mActivity as? PickupActivity)?.mQuickPickupDetail?.state == 2
                        && (_mActivity as? PickupActivity)?.mQuickPickupDetail!!.collected_parcels.size > 0) {
                    requireView().findViewById<Group>(ViewIds.printGroup).visibility = View.VISIBLE
                }

                // The adapter receives both the parcels and the state, which together decide how
                // the rows are shown.
                mAdapter?.let { adapter ->
                    adapter.updateItems((_mActivity as? PickupActivity)?.mQuickPickupDetail!!.collected_parcels,
                            (_mActivity as? PickupActivity)?.mQuickPickupDetail!!.state)
                }
                // Listed clients and settlement category 2 switch the adapter to category 2
                if (SHIP_ID.equals((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id, true)
                        || "AA0217".equals((_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.client_id, true)
                        || (_mActivity as? PickupActivity)?.mQuickPickupDetail?.profile_info?.settlement_category == 2) {
                    // Client ids are compared case-insensitively. Nothing here sets the category
                    // back, so it stays at 2 for later refreshes.
                    mAdapter?.setCategory(2)
                }
            }
        }
    }

    // endregion

    private fun setupRecyclerView() {
        // Builds the list: a vertical layout, a spacing decoration, then the adapter and its click
        // callbacks. It must run before getPickDetail so that mAdapter exists.
        val quickList = requireView().findViewById<RecyclerView>(ViewIds.quickList)
        quickList.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)

        requireView().findViewById<RecyclerView>(ViewIds.quickList).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                if (context == null) {
                    outRect.top = 10
                    return
                }
                // Every row after the first gets a top gap from the view_margin_padding_10
                // dimension, and the first row gets none. If the fragment is detached, every row,
                // including the first, gets a raw 10 px instead.
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_10).toInt()
                }
                super.getItemOffsets(outRect, view, parent, state)
            }
        })
        // deleteParcel and onFragmentResult read this adapter back from the RecyclerView rather
        // than through mAdapter.
        mAdapter = ParcelListAdapter()
        quickList.adapter = mAdapter
        val adapter = requireView().findViewById<RecyclerView>(ViewIds.quickList).adapter as ParcelListAdapter
        adapter.setOnclickListener(object : ParcelListAdapter.OnParcelClickListener {
            // Asks for confirmation first; only the left button goes on to revoke, and the right
            // button does nothing.
            override fun deleteClick(replacementData: ParcelData, position: Int) {
                val hit = HintDialog(_mActivity)
                hit.setMessage(getString(R.string.revoke_tips))
                hit.setListener(object : HintDialog.ButtonClickListener {
                    override fun rightClick() {}
                    override fun leftClick() {
                        // The parcel's pno is the id sent to the delete endpoint.
                        deleteParcel(replacementData.pno, replacementData)
                    }
                })
                hit.show()
            }

            override fun editClick(replacementData: ParcelData, position: Int) {
                // display_enabled chooses between the device form and the label form. Both forms
                // return through onFragmentResult under REQUEST_EDIT_ORDER.
                val target: PrintBaseFragment = if (replacementData.display_enabled) {
                    EditDeviceOrderFragment()
                } else {
                    EditLabelOrderFragment()
                }
                val bundle = Bundle()
                val data = replacementData
                bundle.putSerializable(KEY_REPLACEMENT_DATA, data)
                bundle.putInt(KEY_POSITION, position)
                // Cancelling is allowed only while the quick detail state is 2; a missing detail
                // gives false.
                bundle.putBoolean(KEY_CANCEL_ENABLE, (_mActivity as PickupActivity).mQuickPickupDetail?.state==2)
                target.arguments = bundle
                startForResult(target, REQUEST_EDIT_ORDER)
            }

            override fun itemClick(replacementData: ParcelData, position: Int) {
                val target: PrintBaseFragment = if (replacementData.display_enabled) {
                    PreviewDeviceLabelOrderFragment()
                } else {
                    PreviewLabelOrderFragment()
                }
                val bundle = Bundle()
                val data = replacementData
                bundle.putSerializable(KEY_REPLACEMENT_DATA, data)
                bundle.putInt(KEY_POSITION, position)
                bundle.putBoolean(KEY_CANCEL_ENABLE, (_mActivity as PickupActivity).mQuickPickupDetail?.state==2)
                // The literal key isDisplay marks the target as opened for preview, on top of the
                // same arguments the edit path passes.
                bundle.putBoolean("isDisplay", true)
                target.arguments = bundle
                startForResult(target, REQUEST_PREVIEW_ORDER)
            }

        })
    }

    /**
     * With a printer connection configured, it prints the quick detail at once and expects that
     * detail to be present. Otherwise it starts the Bluetooth flow and sets the flag so that
     * onActivityResult prints the quick detail later.
     */
    private fun printReturnOrder() {
        if (ConfigurationReader.isConnect()) {
            val data = (_mActivity as? PickupActivity)?.mQuickPickupDetail
            printOrder(data!!, false)
        } else {
            requestBluetoothConnection()
            useDetailForPrint=true
        }
    }

    /**
     * Dismisses only a showing dialog, and only while its host Activity is neither finishing nor
     * destroyed, so a dialog whose window is already gone is not dismissed. The cast expects the
     * dialog's context to be a wrapper around that host.
     */
    internal fun hideProgress(mProgressDialog: Dialog) {
        if (mProgressDialog.isShowing) {
            val contextWrapper = mProgressDialog.context as ContextWrapper
            val context = contextWrapper.baseContext
            if (context is Activity) {
                if (!context.isFinishing && !context.isDestroyed) {
                    mProgressDialog.dismiss()
                }
            } else {
                mProgressDialog.dismiss()
            }
        }
    }

    private fun initListener() {
        // Prints the return slip, connecting a printer first if needed.
        requireView().findViewById<TextView>(ViewIds.printReturn).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                printReturnOrder()
            }
        })
        requireView().findViewById<TitleBar>(ViewIds.titleBar).back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                _mActivity.onBackPressed()
            }
        })
    }

    /**
     * Continues the Bluetooth flow. A REQUEST_DEVICE_CONNECT success opens the device scan, and a
     * REQUEST_DEVICE_SCAN success saves the picked device and prints. A cancelled step ends the
     * flow without printing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DeviceConstants.REQUEST_DEVICE_SCAN && resultCode == Activity.RESULT_OK) {
            val info = data?.extras?.getSerializable(DeviceListActivity.EXTRA_DEVICE_ADDRESS) as? DeviceData
            if (info != null) {
                // The device's name and address are saved through ConfigurationReader.updateBt
                // before printing.
                ConfigurationReader.updateBt(info.name, info.address)
                val quickPickupDetail = (_mActivity as? PickupActivity)?.mQuickPickupDetail
                // The tag is read even when it is not needed; it is printed with isAgency true
                // only if the quick-detail branch is not taken.
                val oneceDetail = requireView().findViewById<TextView>(ViewIds.printNoDiscountReturn).tag as? PickupDetailData
                if (useDetailForPrint && quickPickupDetail != null){
                    printOrder(quickPickupDetail!!,false)
                }else if (oneceDetail != null){
                    printOrder(oneceDetail!!,true)
                }

            }
        }
        if (requestCode == DeviceConstants.REQUEST_DEVICE_CONNECT && resultCode == Activity.RESULT_OK) {
            startActivityForResult(Intent(context,
                    DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    /**
     * Runs when an edit or preview screen returns. With RESULT_OK and a non-null bundle, the list
     * is redrawn from the shared detail; the bundle's contents are not read, and both request
     * codes are handled the same way.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (data != null) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    (_mActivity as? PickupActivity)?.mQuickPickupDetail?.collected_parcels?.let { list ->
                        val recyclerView = requireView().findViewById<RecyclerView>(ViewIds.quickList)
                        (recyclerView.adapter as? ParcelListAdapter)?.updateItems(list, (_mActivity as? PickupActivity)?.mQuickPickupDetail?.state ?: 0)
                        // The condition here uses the task detail's STATE_FINISH, not the quick
                        // detail state of 2 that getPickDetail checks. An empty list always hides
                        // the group.
                        requireView().findViewById<Group>(ViewIds.printGroup).visibility = if (list.size > 0
                            && (_mActivity as? PickupActivity)?.mPickTaskDetail?.state == PickupData.STATE_FINISH) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                }
            }
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // Refreshing on every reappearance picks up changes made while another fragment was on
            // top.
            getPickDetail()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        //先判断数据是否准备好了
        if ((_mActivity as? PickupActivity)?.mQuickPickupDetail == null
                && (_mActivity as? PickupActivity)?.mPickTaskDetail == null) {
            _mActivity.onBackPressed()
            return
        }

        initListener()
        setupRecyclerView()
        getPickDetail()
    }

    /**
     * Prints the task detail together with the given detail's collected parcels. The call runs on
     * Dispatchers.Default to keep printer I/O off the main thread, and the dialog is closed
     * through hideProgress once printing returns.
     */
    fun printOrder(data: PickupDetailData,isAgency:Boolean) {
        lifecycleScope.launchWhenCreated {
            val loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)
            loadingDialog.setMessage(resources.getString(R.string.link_printer))
            loadingDialog.show()
            withContext(Dispatchers.Default) {
                PrintUtils.instance.printKAReturn((_mActivity as PickupActivity).mPickTaskDetail!!,
                    data.collected_parcels,
                        data
                )
            }
            hideProgress(loadingDialog)
        }
    }

    /**
     * If Bluetooth is off, the system enable prompt is shown, and its result opens the device scan
     * in onActivityResult. If it is on, the device list opens directly.
     */
    private fun requestBluetoothConnection() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (!adapter.isEnabled) {
            val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            startActivityForResult(intent, DeviceConstants.REQUEST_DEVICE_CONNECT)
        } else {
            startActivityForResult(Intent(context,
                    DeviceListActivity::class.java), DeviceConstants.REQUEST_DEVICE_SCAN)
        }
    }

    override fun getLayoutRes(): Int = R.layout.fragment_quick_parcel

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The argument keys are read by the edit and preview fragments. The two request codes tag
     * which of them a result came from.
     */
    companion object {
        const val KEY_REPLACEMENT_DATA = "replacement_Data"
        const val KEY_POSITION = "position"
        const val KEY_CANCEL_ENABLE = "cancelEnable"
        const val REQUEST_EDIT_ORDER = 1331
        const val REQUEST_PREVIEW_ORDER = 1332
    }
}
