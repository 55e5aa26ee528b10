/*
 * Binds store rows for both search results and saved history, and routes each tap back into
 * SearchDotFragment.toClick. History rows are recognised by a non-null tips_time. Tapping one
 * first fetches the store's detail record by id and selects that record. A plain search result is
 * selected directly.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.pack.PackApi
import com.velmebex.express.pack.data.SearchStoreReturn
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class StoreListAdapter(private val fragment: SearchDotFragment, itemLayout: Int) : BaseItemAdapter<SearchStoreReturn>(itemLayout) {


    override fun fillData(holder: BaseViewHolder, position: Int, data: SearchStoreReturn) {
        // History rows show when they were picked, search results show the store abbreviation.
        if (data.tips_time != null) {
            (holder.findView(R.id.storeAbbreviation) as TextView).text = data.tips_time
        } else {
            (holder.findView(R.id.storeAbbreviation) as TextView).text = data.abbreviation
        }
        (holder.findView(R.id.StoreName) as TextView).text = data.name

        holder.itemView.setOnClickListener {

            // History entries carry tips_time; fetch the full store record before selecting it
            if (data.tips_time != null) {
                 // Runs in the fragment's lifecycle scope. If the detail request fails or returns
                 // a code other than 1, the tap does nothing.
                 fragment.lifecycleScope.launchWhenCreated {
                    val result = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(PackApi::class.java)
                            .getHistoryDetail(data.id)
                            .awaitFlashResponse()?.takeIf { it.code == 1 }

                    // The fetched record, not the row's own data, is passed on, so toClick stamps
                    // a fresh time on that record and stores it.
                    result?.data?.also { data ->
                       fragment.toClick(data)
                    }
                }
            } else {
                fragment.toClick(data)
            }

        }

    }

}
