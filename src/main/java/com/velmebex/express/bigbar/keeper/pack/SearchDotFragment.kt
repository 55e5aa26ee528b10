/*
 * Lets the user pick a store either by typing a search key, which queries a remote API, or from a
 * local history of up to ten past picks. Each text change posts a QueryTask after 300 ms, and its
 * results fill a StoreListAdapter. Tapping a row goes through the adapter into toClick. toClick
 * rewrites the JSON history kept in shared preferences under "pack_history", returns the pick as a
 * fragment result and pops this fragment. The history key is shared by toClick, loadHistory and
 * the clear button, so all three read and write the same JSON list.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.pack.PackApi
import com.velmebex.express.pack.data.SearchStoreReturn
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.SharedPrefsUtil
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_search_dot.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 选择网点
 */
class SearchDotFragment : LoggingFragment() {


    override fun getLayoutRes(): Int = R.layout.fragment_search_dot

    /**
     * Set in onViewPrepared, so before that the safe calls on it do nothing.
     */
    var mAdapter: BaseItemAdapter<SearchStoreReturn>? = null

    /**
     * Carries one search key, and is posted on the input view so a later edit can cancel it with
     * removeCallbacks.
     */
    inner class QueryTask(private val storeKey: String) : Runnable {

        override fun run() {
            queryStoreList(storeKey)
        }
    }

    /**
     * The search currently waiting to run, replaced on every edit and cleared when the input
     * becomes empty.
     */
    var dstRunnable: QueryTask? = null
    /**
     * Stamping tips_time is what marks an entry as history, because the adapter then shows the
     * time instead of the abbreviation.
     */
    internal fun toClick(ssr: SearchStoreReturn) {
        val time: String = DateTimeUtils.getNowStandardData()
        ssr.tips_time = time

        val _history = SharedPrefsUtil.getParam(_mActivity, "pack_history", "") as String
        val ssr_list: MutableList<SearchStoreReturn>
        if (_history.isNotEmpty()) {
            val lt = SaveHistoryToken().type
            ssr_list = Gson().fromJson(_history, lt)
            // A store already in the history is moved to the front, a new one goes to the front
            val ssr_temp = ssr_list.firstOrNull { it.name == ssr.name }
            if (ssr_temp == null) {
                ssr_list.add(0, ssr)
            } else {
                ssr_list.remove(ssr_temp)
                ssr_list.add(0, ssr)
            }
        } else {
            ssr_list = mutableListOf()
            ssr_list.add(ssr)
        }
        // Caps the history at ten, newest first. With ten saved entries, picking a new store makes
        // eleven, and subList(0, 10) drops the oldest.
        val ssr_list2= if(ssr_list.size > 10) ssr_list.subList(0, 10) else ssr_list
        val h_data: String = Gson().toJson(ssr_list2)
        SharedPrefsUtil.setParam(_mActivity, "pack_history", h_data)
        setHistoryTipsVisible(false)
        val bd = Bundle()
        val ra = ssr
        // Handed back under "addressData" with RESULT_OK to whichever fragment started this one.
        bd.putSerializable("addressData", ra)
        setFragmentResult(RESULT_OK, bd)
        pop()
        hideSoftInput()
    }

    private fun hideInput() {
        hideSoftInput()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        titleBar.back.setOnClickListener { pop() }
        dismissInput.setOnClickListener { pop() }
        _history_bottom_tips.setOnClickListener {
            // Stores "[]" instead of "" so that a later loadHistory parses an empty list, hides
            // the tips and opens the keyboard.
            SharedPrefsUtil.setParam(_mActivity, "pack_history", "[]")
            mAdapter?.updateData(emptyList())
            setHistoryTipsVisible(false)
        }
        inputDstStore.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Cancels the pending search, so quickly typing "a", "ab", "abc" within 300 ms
                // sends only "abc".
                inputDstStore.removeCallbacks(dstRunnable)
                if (s == null || s.isEmpty()) {
                    dstRunnable = null
                    // Clearing the input switches the list back from search results to history.
                    loadHistory()
                } else {
                    // Debounce the search while the user is typing
                    dstRunnable = QueryTask(s.toString())
                    inputDstStore.postDelayed(dstRunnable, 300)
                }
            }
        })
        stationList.layoutManager = LinearLayoutManager(_mActivity)
        mAdapter = StoreListAdapter(this, R.layout.item_store)
        stationList.adapter = mAdapter
        loadHistory()
    }

    /**
     * When nothing was ever saved, the list is emptied and the tips visibility is left as it was.
     */
    private fun loadHistory() {
        val _history = SharedPrefsUtil.getParam(_mActivity, "pack_history", "") as String

        var historyList = emptyList<SearchStoreReturn>()
        if (_history.isNotEmpty()) {
            val lt = LoadHistoryToken().type
            historyList = Gson().fromJson(_history, lt)
            if (historyList.isEmpty()) {
                setHistoryTipsVisible(false)
                showSoftInput(inputDstStore)
            } else {
                setHistoryTipsVisible(true)
            }
        }

        mAdapter?.updateData(historyList)
    }

    private fun queryStoreList(storeKey: String) {
        // Blank or whitespace-only keys never reach the network. The key is trimmed for the
        // request, but the stale check below compares the untrimmed text.
        if (TextUtils.isEmpty(storeKey.trim())) {
            return
        }
        lifecycleScope.launchWhenCreated {
            val result = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PackApi::class.java)
                .dimSearchStoreInfo(storeKey.trim())
                .awaitFlashResponse()?.takeIf { it.code == 1 }

            // Nothing happens when the request yields no response, returns a code other than 1, or
            // has null data.
            result?.data?.also { list ->
                if (isDetached) {
                    return@launchWhenCreated
                }
                if (_mActivity.isFinishing) {
                    return@launchWhenCreated
                }
                // A null synthetic view means the fragment's view is gone, so the results are
                // dropped.
                if (_history_top_tips == null) {
                    return@launchWhenCreated
                }
                // Drops stale replies. If "ab" was sent and the input now reads "abc", the "ab"
                // results are discarded.
                if (inputDstStore.text.toString() != storeKey) {
                    return@launchWhenCreated
                }
                mAdapter?.updateData(list)
                setHistoryTipsVisible(false)
            }
        }
    }

    private fun setHistoryTipsVisible(visible: Boolean) {
        // Guards against the view already being destroyed. Top and bottom tips always share one
        // visibility.
        if (_history_top_tips != null) {
            val visibility: Int = if (visible) View.VISIBLE else View.GONE
            _history_top_tips.visibility = visibility
            _history_bottom_tips.visibility = visibility
        }
    }
}
