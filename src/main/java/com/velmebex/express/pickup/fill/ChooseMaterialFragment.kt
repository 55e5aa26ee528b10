/*
 * Shows a list of materials read from ConfigurationReader and hands the choice back to the caller
 * as a fragment result before going back. The list loads in a coroutine once the view is ready,
 * and only then are the title bar buttons and the item tap wired. A tap returns forgive false with
 * the item's id and data, the title bar's right text returns forgive true alone, and the back icon
 * leaves with no result.
 */
package com.velmebex.express.pickup.fill

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.app.env.isAppInTestServer
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.adapter.MaterialAdapter
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.courier.R as ViewIds
import com.velmebex.widget.titlebar.TitleBar

class ChooseMaterialFragment : LoggingFragment() {
    companion object {
        const val REQUEST_CODE_MATERIAL = 0xd4
        private const val TEST_MATERIAL_CODES =
            "TH47011401,TH02030202,TH01270301,TH01200102,TH01360202,TH01400202,TH01140401,TH04060101,TH01050101"
        private const val MATERIAL_CODES =
            "TH47011401,TH02030202,TH01270301,TH01200102,TH01360202,TH01400202,TH01140401,TH04060101,TH01050101"
        /**
         * Keys of the result bundle built on an item tap and on the right title text.
         */
        const val FORGIVE_MATERIAL_KEY = "forgive_material"
        const val MATERIAL_CATEGORY_KEY = "material_category"
        const val MATERIAL_ID_KEY = "material_id"
        const val MATERIAL_DATA_KEY = "materialdata"
    }
    /**
     * Null until the coroutine loads it; item taps index into it by adapter position.
     */
    var mDataList: List<MaterialData>? = null;
    override fun getLayoutRes() = R.layout.fragment_material
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(ViewIds.id.rv_material).apply {
            layoutManager = LinearLayoutManager(this@ChooseMaterialFragment.context, LinearLayoutManager.VERTICAL, false)
        }
        val adapter = MaterialAdapter()
        requireView().findViewById<RecyclerView>(ViewIds.id.rv_material).apply {
            this.adapter = adapter
        }
        val materialIds = if (isAppInTestServer()) {
            TEST_MATERIAL_CODES.split(",")
        } else {
            "TH47011401,TH02030202,TH01270301,TH01200102,TH01360202,TH01400202,TH01140401,TH04060101,TH01050101".split(
                ","
            )
        }
        lifecycleScope.launchWhenCreated {
            val reader = ConfigurationReader.instance()
            // Throws if the reader returns no list, before any listener is set.
            mDataList = reader.getMaterialList()!!
            adapter.updateData(mDataList!!)
            // The title bar handlers are wired only after the list has loaded.
            initListener()
            adapter.setOnItemClickListener(object : MaterialAdapter.MaterialItemClickListener {
                override fun onItemClick(any: Any?, position: Int) {
                    setFragmentResult(RESULT_OK, Bundle().apply {
                        putBoolean(FORGIVE_MATERIAL_KEY, false)
                        // The position indexes mDataList directly, which lines up with the adapter
                        // because both were given the same list.
                        putInt(MATERIAL_ID_KEY, mDataList!![position].materialId)
                        putSerializable(MATERIAL_DATA_KEY, mDataList!![position])
                    })
                    // The back press closes this screen once the result is set.
                    _mActivity.onBackPressed()
                }
            })
        }
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(ViewIds.id.material_title).back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        requireView().findViewById<TitleBar>(ViewIds.id.material_title).tvRight.setOnClickListener {
            setFragmentResult(RESULT_OK, Bundle().apply {
                putBoolean(FORGIVE_MATERIAL_KEY, true)
            })
            _mActivity.onBackPressed()
        }
    }
}
