/*
 * A store search screen: each edit to the destination field replaces a pending search with a new
 * one that runs 300 ms later. The search builds a Retrofit client, calls searchStoreInfo with the
 * trimmed text and pushes the returned stores into the list adapter. Tapping a row sends that
 * store back as the fragment result and closes the screen. The text watcher and the search share
 * dstRunnable, and the adapter is shared through mAdapter.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pack.PackApi
import com.velmebex.express.pack.data.SearchStoreReturn
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.ids.R as ViewIds
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit

class SearchNoHistoryDotFragment : LoggingFragment() {
    /**
     * Stays null until onViewPrepared runs, and searchStores uses a safe call, so results that
     * arrive earlier are dropped.
     */
    var mAdapter: BaseItemAdapter<SearchStoreReturn>? = null

    override fun getLayoutRes(): Int = R.layout.fragment_search_dot_no_history

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        val titleBar : TitleBar = requireView().findViewById(ViewIds.id.titleBar)
        titleBar.back.setOnClickListener {
            pop()
        }

        val inputDstStore:ClearImageEditText = requireView().findViewById(ViewIds.id.inputDstStore)
        inputDstStore.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Cancels the search scheduled by the previous keystroke. Typing "a" then "ab"
                // within 300 ms searches only "ab".
                inputDstStore.removeCallbacks(dstRunnable)
                // Clearing the field cancels any pending search but leaves the current list rows
                // in place.
                if (s == null || s.isEmpty()) {
                    dstRunnable = null
                    return
                }
                // Search only once typing has paused for 300 ms
                dstRunnable = SearchRunnable(s.toString())
                inputDstStore.postDelayed(dstRunnable, 300L)
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
            }
        })

        val rv:RecyclerView = requireView().findViewById(ViewIds.id.stationList)
        rv.layoutManager = LinearLayoutManager(_mActivity)
        mAdapter = object : BaseItemAdapter<SearchStoreReturn>(R.layout.item_store) {
            override fun fillData(baseViewHolder2: BaseViewHolder, i: Int, store: SearchStoreReturn) {
                // A non-null tips_time is shown in place of the abbreviation in the same TextView.
                if (store.tips_time != null) {
                    (baseViewHolder2.findView(R.id.storeAbbreviation) as TextView).text = store.tips_time
                }else{
                    (baseViewHolder2.findView(R.id.storeAbbreviation) as TextView).text = store.abbreviation

                }
                (baseViewHolder2.findView(R.id.StoreName) as TextView).text = store.name
                // The listener is set again on every bind, so a recycled row returns the store it
                // now shows.
                baseViewHolder2.itemView.setOnClickListener {
                    finishWithStore(store)
                }
            }
        }

        rv.adapter = mAdapter
    }

    /**
     * Keeps the latest scheduled search so the next keystroke can remove it from the view's queue.
     */
    var dstRunnable: SearchRunnable? = null


    /**
     * Captures the text as it was when scheduled, not when run.
     */
    inner class SearchRunnable(private val storeKey: String) : Runnable {
        override fun run() {
            searchStores(storeKey)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    private fun finishWithStore(ssr: SearchStoreReturn) {
        val data = Bundle()
        // The caller reads the chosen store under the key "addressData".
        data.putSerializable("addressData", ssr)
        setFragmentResult(Activity.RESULT_OK, data)
        pop()
        hideSoftInput()
    }

    private fun searchStores(s: String) {

        // Whitespace-only input such as "   " gets past the watcher's empty check but stops here.
        val key = s.trim()
        if (TextUtils.isEmpty(key)) {
            return
        }
        // The coroutine only runs while the lifecycle is at least CREATED.
        lifecycleScope.launchWhenCreated {
            // A new client is built on every search, taking the base URL from fetchCallUrl at that
            // moment.
            val api = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PackApi::class.java)
                .searchStoreInfo(key)
            // The list updates only when a response arrives with code 1 and non-null data. Any
            // other outcome leaves it unchanged.
            api.awaitFlashResponse()?.takeIf { it.code == 1 }?.data?.let { stores ->
                if (isDetached) return@launchWhenCreated
                if (_mActivity.isFinishing) return@launchWhenCreated
                // The lookup only checks that the list view still exists; the update goes through
                // mAdapter.
                val rv: RecyclerView? = view?.findViewById(ViewIds.id.stationList)
                if (rv != null) {
                    mAdapter?.updateData(stores)
                }
            }
        }
    }

}
