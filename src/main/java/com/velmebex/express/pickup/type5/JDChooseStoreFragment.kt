/*
 * Loads a list of store addresses from a network service, lets the user pick one, and creates a
 * pickup task for that store, opening TypeFiveTaskDetailsFragment with the returned task on
 * success. onViewPrepared starts the address request, then wires the click listeners, then sets up
 * the list; storeAddresses and selectedStore are the state these steps share. When exactly one
 * store comes back it is preselected and the pickup button is enabled. Otherwise the user opens
 * the list from the store chooser. Each request shows a non-cancelable loading dialog and builds
 * its own Retrofit service inside a lifecycle-scoped coroutine.
 */
package com.velmebex.express.pickup.type5

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.pickup.type4.adapter.StoreAddressAdapter
import com.velmebex.express.task.TypeFiveService
import com.velmebex.express.task.data.SevenElevenStoreAddress
import com.velmebex.express.task.data.TypeFiveCreateTaskBody
import com.velmebex.express.update.R
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_jd_choose_store.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 京东选择仓库界面
 */
class JDChooseStoreFragment: LoggingFragment() {

    /**
     * Holds every fetched address; getAddressData appends with addAll, so a second successful
     * fetch adds entries rather than replacing them.
     */
    private val storeAddresses: ArrayList<SevenElevenStoreAddress> = ArrayList()
    /**
     * Set either by a list tap or by auto-selection when exactly one store is returned; the pickup
     * button reads it with !!, so it must be set before that button is enabled.
     */
    private var selectedStore: SevenElevenStoreAddress? = null

    /**
     * Returns the same list object as storeAddresses, so callers see and can change the live list.
     */
    val mListAddress: ArrayList<SevenElevenStoreAddress>
        get() = storeAddresses

    override fun getLayoutRes() =
        com.velmebex.express.courier.R.layout.fragment_jd_choose_store

    /**
     * The address request starts before storeList has an adapter; the result handler reaches the
     * adapter only through a safe cast.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        getAddressData()
        initListener()
        initStoreList()
    }

    private fun initStoreList() {
        storeList.layoutManager = LinearLayoutManager(
            context, LinearLayoutManager.VERTICAL, false
        )
        // The adapter starts empty and receives mListAddress only through changeStoreList when the
        // list is opened.
        val addressAdapter = StoreAddressAdapter()
        addressAdapter.setClickListener(object :
            StoreAddressAdapter.OnItemClickListener {
            // Position indexes mListAddress, the list last handed to the adapter; a tap shows the
            // name in the chooser, enables pickup and hides the list again.
            override fun onItemClick(position: Int) {
                chooseStore.tvMiddle.text = mListAddress[position].name
                startPickup.isEnabled = true
                storeList.visibility = View.GONE
                selectedStore = mListAddress[position]
            }
        })

        storeList.adapter = addressAdapter
        storeList.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Adds a dimen10 gap above every item, the first one included.
                outRect.top = resources.getDimension(R.dimen.dimen10).toInt()
            }
        })
    }

    /**
     * Dismisses only a dialog that is showing, and skips dismissal when its base context is a
     * finishing or destroyed activity; the cast assumes the dialog's context is a ContextWrapper.
     */
    private fun hideProgress(mProgressDialog: Dialog?) {
        if (mProgressDialog != null && mProgressDialog.isShowing) {
            val contextWrapper = mProgressDialog.context as ContextWrapper
            val baseContext: Context = contextWrapper.baseContext
            if (baseContext is Activity) {
                if (!baseContext.isFinishing && !baseContext.isDestroyed) {
                    mProgressDialog.dismiss()
                }
            } else {
                mProgressDialog.dismiss()
            }
        }
    }

    private fun initListener() {
        startPickup.setOnClickListener {
            // startPickup is enabled only once a store has been chosen, which keeps selectedStore
            // non-null here.
            startPickupJDParcel(selectedStore!!.id)
        }

        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }

        // No addresses loaded means refetch and open the list on arrival; exactly one means
        // nothing happens, since it was auto-selected; two or more refreshes and shows the list.
        chooseStore.setOnClickListener {
            if(mListAddress.isEmpty()){
                getAddressData(true)
            }else{
                if(mListAddress.size>1){
                    (storeList.adapter as? StoreAddressAdapter)?.changeStoreList(
                        mListAddress
                    )
                    storeList.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun startPickupJDParcel(wareStoreId: String){
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        // The request runs in lifecycleScope, so it is cancelled when the fragment's lifecycle is
        // destroyed.
        lifecycleScope.launchWhenCreated {
            val taskFiveApi = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFiveService::class.java)
            // A null response or any code other than 1 just closes the dialog, with no navigation
            // and no message.
            val pickup = taskFiveApi.createJDPickupTask(TypeFiveCreateTaskBody(wareStoreId)).awaitFlashResponse()
            loading.dismiss()
            if(pickup?.code == 1){
                pickup.data?.let {
                    // The task goes to the details screen twice: its id as a string under
                    // "task_id" and the whole serializable object under "pickTaskDetail".
                    start(TypeFiveTaskDetailsFragment().apply {
                        arguments = Bundle().apply {
                            putString("task_id", it.id.toString())
                            putSerializable("pickTaskDetail", it)
                        }
                    })
                }
            }
        }
    }

    /**
     * showList is true only when the chooser was tapped with no data, so the list opens as soon as
     * addresses arrive; the first load passes false.
     */
    private fun getAddressData(showList: Boolean = false){
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()
        lifecycleScope.launchWhenCreated {
            val taskFiveApi = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFiveService::class.java)
            val dataList = taskFiveApi.getJDStoreAddress().awaitFlashResponse()
            loading.dismiss()
            if(dataList?.code == 1){
                dataList.data?.let {
                    // A single store is chosen automatically, so pickup can start without opening
                    // the list.
                    if(it.size==1){
                        selectedStore = it[0]
                        chooseStore?.tvMiddle?.text = it[0].name
                        startPickup?.isEnabled = true
                    }
                    mListAddress.addAll(it)
                    if(showList){
                        (storeList.adapter as? StoreAddressAdapter)?.changeStoreList(
                            mListAddress
                        )
                        storeList.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
