/*
 * Lets the courier search stores by keyword, pick one from a result list and then create a pickup
 * task for it. Typed text is debounced into a delayed StoreQueryRunnable, which fetches results
 * into mStoreList and the adapter. A row click stores the picked store and enables the start
 * button. That button posts the store id and, when the reply code is 1 with data, opens
 * PickupTaskDetailFragment. resetStoreViews returns the screen to its chosen-store state.
 */
package com.velmebex.express.pickup.type4

import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.type4.adapter.StoreAddressAdapter
import com.velmebex.express.task.TypeFourService
import com.velmebex.express.task.data.CreateTypeFourTaskBody
import com.velmebex.express.task.data.SevenElevenStoreAddress
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_choose_store.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChooseStoreFragment : LoggingFragment() {

    /**
     * The pending search posted on inputStoreName, kept so the next text change can cancel it
     * before it runs.
     */
    var queryRunnable: StoreQueryRunnable? = null
    /**
     * Latest search results; row positions from the adapter index into this list.
     */
    val mStoreList = arrayListOf<SevenElevenStoreAddress>()
    /**
     * Set by a row click and read by createTaskToPick for the store id.
     */
    var mChooseStore: SevenElevenStoreAddress? = null

    override fun getLayoutRes(): Int = R.layout.fragment_choose_store

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        storeList.apply {
            val layoutManger = LinearLayoutManager(this@ChooseStoreFragment.context)
            layoutManger.orientation = RecyclerView.VERTICAL
            layoutManager = layoutManger
        }
        storeList.apply {
            val adapter = StoreAddressAdapter()
            adapter.setClickListener(object : StoreAddressAdapter.OnItemClickListener {
                override fun onItemClick(pos: Int) {
                    chooseStore.visibility = View.VISIBLE
                    // resetStoreViews empties the adapter but not mStoreList, so reading
                    // mStoreList[pos] afterwards still gets the clicked store.
                    resetStoreViews()

                    mChooseStore = mStoreList[pos]
                    chooseStore.tvMiddle.text = mStoreList[pos].name
                    startPickup.isEnabled = true
                }

            })
            this.adapter = adapter
        }

        storeList
            .addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Every row, the first included, gets the dimen10 gap above it.
                    outRect.top = resources.getDimension(com.velmebex.express.update.R.dimen.dimen10).toInt()
                }
            })
        initListener()
    }

    private fun initListener() {
        titleBar.back.setOnClickListener { _mActivity.onBackPressed() }

        rootView.setOnClickListener {
            resetStoreViews()
        }

        // Tapping the chosen store swaps it for the search box; results then appear only while
        // this view stays GONE.
        chooseStore.setOnClickListener {
            chooseStore.visibility = View.GONE
            inputStoreName.visibility = View.VISIBLE
        }

        startPickup.setOnClickListener {
            createTaskToPick()
            resetStoreViews()
        }

        // Debounce: each edit cancels the earlier runnable and posts a new one for 200 ms later.
        // Typing "a" then "ab" within 200 ms runs only the "ab" query; clearing the text cancels
        // without querying.
        inputStoreName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                inputStoreName.removeCallbacks(queryRunnable)

                if (s?.toString()?.isNotEmpty() == true) {
                    queryRunnable = StoreQueryRunnable(s.toString())

                    inputStoreName
                        .postDelayed(queryRunnable, 200L)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })
    }

    /**
     * Builds a fresh Retrofit service on each call and keeps a non-cancelable dialog up until the
     * reply arrives. A null reply, a code other than 1 or missing data just closes the dialog
     * without navigating.
     */
    private fun createTaskToPick() {
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        dialog.show()
        lifecycleScope.launchWhenCreated {
            val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFourService::class.java)
            val task = service.createTypeFourTask(CreateTypeFourTaskBody(mChooseStore!!.id)).awaitFlashResponse()
            dialog.dismiss()
            task?.let {
                if (it.code == 1){
                    // navigate to type 4 task detail
                    task.data?.let {
                        val taskDetailF = PickupTaskDetailFragment()
                        val aBundle = Bundle()
                        // The detail fragment gets the id as a string and the whole returned
                        // object under "pickTaskDetail".
                        aBundle.putString("task_id", it.id.toString())
                        aBundle.putSerializable("pickTaskDetail", it)
                        taskDetailF.arguments = aBundle
                        this@ChooseStoreFragment.start(taskDetailF)
                    }
                }
            }
        }
    }

    /**
     * Captures the keyword as it was when posted, so a later edit cannot change an already-queued
     * search.
     */
    inner class StoreQueryRunnable(private val keyWord: String) : Runnable {

        override fun run() {
            getStoreList(keyWord)
        }
    }

    /**
     * Replaces the results only on code 1 with data; other replies leave the list and adapter
     * unchanged.
     */
    private fun getStoreList(keyWord: String?) {
        // the loading dialog is never shown here, only dismissed after the request
        val dialog = LoadingDialog(_mActivity)
        dialog.setCancelable(false)
        lifecycleScope.launchWhenCreated {
            val service = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TypeFourService::class.java)
            val response = service.getStoreList(keyWord!!).awaitFlashResponse()
            dialog.dismiss()
            response?.let {
                if (it.code == 1) {
                    it.data?.let {
                        mStoreList.clear()
                        mStoreList.addAll(it)
                        val storeAdapter = storeList.adapter
                        (storeAdapter as? StoreAddressAdapter)?.changeStoreList(mStoreList)
                        // Reveals the list only while the user is in search mode, i.e. the
                        // chosen-store view is hidden.
                        if (chooseStore.visibility == View.GONE){
                            storeList.visibility = View.VISIBLE
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the screen back to showing the chosen store and start button, with the search box and
     * list hidden and emptied.
     */
    private fun resetStoreViews() {
        hideSoftInput()

        chooseStore.visibility = View.VISIBLE
        startPickup.visibility = View.VISIBLE

        inputStoreName.visibility = View.GONE
        // Clearing the text fires afterTextChanged with empty input, which cancels any pending
        // search and posts none.
        inputStoreName.text?.clear()

        storeList.visibility = View.GONE
        (storeList.adapter as? StoreAddressAdapter)?.changeStoreList(arrayListOf())

    }
}
