/*
 * Searches the local address table as the user types and returns the picked item to the host
 * activity. Each text change posts a SearchRunnable on the search view 500 ms later, and any
 * earlier pending one is dropped first. The runnable queries the database on a background thread
 * and then hands the results to AddressSearchAdapter on the UI thread. Tapping a result finishes
 * the activity with RESULT_OK and the item under ADDRESS_ITEM_KEY.
 */
package com.velmebex.express.address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.velmebex.express.address.adapter.AddressSearchAdapter
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R

import kotlinx.android.synthetic.main.address_search_layout.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.support.v4.supportFragmentUiThread

class AddressSearchFragment : LoggingFragment(), AddressSearchAdapter.OnSearchItemClickListener {
    /**
     * The only runnable that may still be waiting to run. It is replaced on every new query.
     */
    private var pendingSearch: SearchRunnable? = null


    /**
     * The item goes back through the activity result, not a fragment result, so the whole host
     * activity closes.
     */
    override fun onItemClick(addressItem: AddressTableItem) {
        _mActivity.apply {
            setResult(Activity.RESULT_OK, Intent().apply { putExtra(ADDRESS_ITEM_KEY, addressItem) })
            finish()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // Opens the search box already expanded and focused, so the user can type at once.
        searchView.isIconified = false
        searchView.onActionViewExpanded()
        searchView.requestFocus()
        searchedAddressView.layoutManager = LinearLayoutManager(_mActivity)
        searchedAddressView.addItemDecoration(DividerItemDecoration(_mActivity, DividerItemDecoration.VERTICAL))
        val addressAdapter = AddressSearchAdapter()
        addressAdapter.setOnItemClickListener(this)
        searchedAddressView.adapter = addressAdapter
        cancelView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                _mActivity.finish()
            }
        })
        // Submit and text change both go through the same debounce. A null text returns false and
        // leaves the event unhandled.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query != null) {
                    queryAddress(query)
                    return true
                }
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText != null) {
                    queryAddress(newText)
                    return true
                }
                return false
            }
        })
        // An empty query lists every stored address once the 500 ms delay passes.
        this.queryAddress("")
    }

    // Debounces typing: only the last query within 500 ms is run
    fun queryAddress(queryCondition: String) {
        // Removing the previous runnable means a burst of keystrokes triggers only one database
        // query.
        pendingSearch?.let { searchView.removeCallbacks(it) }
        pendingSearch = SearchRunnable(queryCondition)
        searchView.postDelayed(pendingSearch, 500)
    }

    fun queryAddressInBg(queryCondition: String) {
        doAsync {
            val addressResult = mutableListOf<AddressTableItem>()
            // Empty text skips keyword matching and loads the whole table.
            if (TextUtils.isEmpty(queryCondition)) {
                addressResult.addAll(flashAppDatabase.addressDao().queryAllItems().toList())
            } else {
                // The text is split on dash, underscore, slash, comma and space. For example, "a-b
                // c" gives the keywords a, b and c.
                val queryConditions = queryCondition.split("-", "_", "/", ",", " ") as ArrayList<String>
                // Runs of separators leave empty strings, as in "a--b", and these are removed
                // before querying.
                queryConditions.removeAll(arrayListOf(""))
                // Runs one DAO query per keyword, which gives one result list for each.
                val rawResult = queryConditions.map { flashAppDatabase.addressDao().queryByCondition(it) }.toList()
                // Keep only the items that match every keyword
                rawResult.takeIf { !it.isNullOrEmpty() }?.let {
                    // Starts from the first keyword's matches and narrows them with each list in
                    // turn. For example, [1,2,3] and [2,3,4] give [2,3]. If the text held only
                    // separators there are no keywords, and the result stays empty.
                    it[0]?.let {
                        addressResult.addAll(it)
                        rawResult.forEach {
                            addressResult.retainAll(it)
                        }
                    }
                }
            }
            // The adapter is touched only on the UI thread. The query is passed along with the
            // results.
            supportFragmentUiThread {
                this@AddressSearchFragment.updateUIView(addressResult.toList(), queryCondition)
            }
        }
    }

    fun updateUIView(addressList: List<AddressTableItem>, queryCondition: String) {
        (searchedAddressView?.adapter as? AddressSearchAdapter)?.updateAdapter(addressList, queryCondition)
    }

    override fun getLayoutRes(): Int = R.layout.address_search_layout

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Carries the query text captured when the runnable was posted.
     */
    inner class SearchRunnable(queryText: String) : Runnable {
        var mQueryText: String? = queryText

        override fun run() {
            // The text always comes from the non-null constructor argument.
            this@AddressSearchFragment.queryAddressInBg(mQueryText!!)
        }

    }

    companion object {
        const val REQUEST_CODE: Int = 281
        const val ADDRESS_ITEM_KEY: String = "address_item_key"
    }
}
