/*
 * Lets the user start packing a bag: a scanned or typed pack number is checked with the server,
 * then either a direction (a fixed grid of three entries) or a destination store is chosen, and
 * DirectionPackageFragment or StorePackageFragment is started with a PackageDetailInfo. Control
 * runs scanResult → toCheckPackNumber, where the server's pack_category decides the form: it may
 * preset a direction, fix a store, or reset everything. checkDataFromDataBase then looks up a
 * saved record for the pack and may jump straight to the matching page. selectStoreInfo, the
 * selected grid item exposed as current, sortingInfo from the arguments and the restored parcel
 * list are shared by all these paths. The mIsEditable and isInputStore flags gate the taps, and
 * updateStartButton must be called after any of this state changes.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.graphics.Rect
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.pack.PackApi
import com.velmebex.express.pack.data.PackageDetailInfo
import com.velmebex.express.pack.data.SearchStoreReturn
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ParcelNumberDst
import com.velmebex.express.parcel.data.SortingPackageInfo
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.LoadingDialog
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_prepare_package.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class PreparePackageFragment : BaseScanFragment() {

    /**
     * Text of the direction most recently passed to setPostionClick, used to unselect that item
     * before the next one is selected.
     */
    private var lastSelectText: String? = null

    /**
     * Destination store for store packing. It is set from the sortingInfo argument, the server's
     * pack_store_dto, the store search result or a restored record, and while it is non-null, taps
     * on the direction grid are ignored.
     */
    private var selectStoreInfo: SearchStoreReturn? = null

    /**
     * Copied from the "sortingInfo" argument whenever one is present. When non-null, the start
     * button does nothing while a direction is selected, and its source parcels are put first in
     * openStorePage.
     */
    private var sortingInfo: SortingPackageInfo? = null

    private var adapter: BaseItemAdapter<ConfigItem>? = null

    /**
     * When true, scanResult drops incoming scans.
     */
    var showing = false
    /**
     * Set only when the sortingInfo argument carries a sorting_store_id; toCheckPackNumber then
     * just validates the pack against that store instead of applying pack_category.
     */
    private var isHandSelect = false // 是否已经选择分拣仓
    /**
     * Parcels restored from a saved pack record; cleared at the start of every database lookup and
     * handed to whichever page opens next.
     */
    private var list = ArrayList<ParcelNumberDst>()

    /**
     * One Toast created on first use and reused by getToast, so repeated messages replace its text
     * instead of queuing new toasts.
     */
    private val toastLazy by lazy {
        Toast.makeText(requireActivity(), "", Toast.LENGTH_SHORT).also {
            it.show()
        }
    }

    /**
     * False blocks taps on the direction grid; setPostionClick writes it, and the category 2
     * branch of toCheckPackNumber clears it.
     */
    var mIsEditable = true
    /**
     * False blocks opening the store search; cleared when the server fixes the store (category 2)
     * and set again for other categories.
     */
    private var isInputStore = true

    override fun getLayoutRes(): Int {
        return R.layout.fragment_prepare_package
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        initView()
        initListener()
    }

    private fun initView() {
        // Direction options are laid out four per row.
        chooseDirection.layoutManager = GridLayoutManager(_mActivity, 4)
        adapter = object : BaseItemAdapter<ConfigItem>(R.layout.item_direaction_pack) {
            override fun fillData(holder: BaseViewHolder, position: Int, data: ConfigItem) {
                val text = holder.findView<TextView>(R.id.text)
                // Selected items get the blue frame and all others the white one, so every redraw
                // after a selection change reflects isSelect.
                if (data.isSelect) {
                    val resources = holder.itemView.context.resources
                    val drawable = resources.getDrawable(R.drawable.bg_frame_blue_corners)
                    text.background = drawable
                } else {
                    val resources = holder.itemView.context.resources
                    val drawable = resources.getDrawable(R.drawable.bg_frame_white_corners)
                    text.background = drawable
                }
                text.text = data.text
                // A tap is ignored once a store is chosen or editing is locked, and it needs a
                // pack number first. Otherwise it moves the selection and stays editable.
                text.setOnClickListener {
                    if (selectStoreInfo != null) return@setOnClickListener
                    if (!mIsEditable) return@setOnClickListener
                    if (!packNumber.tvMiddle.text.isNullOrEmpty()) {
                        setPostionClick(data.text, true)
                        updateStartButton()
                    } else {
                        getToast().setText(R.string.pleaseInputPackageId)
                        getToast().show()
                    }
                }
            }
        }
        // Fixed direction options. Their text is what current returns and what setPostionClick
        // matches against.
        adapter!!.updateData(arrayListOf<ConfigItem>().also {
            it.add(ConfigItem(3L, "N"))
            it.add(ConfigItem(4L, "NE"))
            it.add(ConfigItem(5L, "S"))
        })
        chooseDirection.adapter = adapter
        chooseDirection.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Adds the same spacing to the right and bottom of every grid item.
                outRect.right = resources.getDimension(R.dimen.view_margin_padding_10).toInt()
                outRect.bottom = resources.getDimension(R.dimen.view_margin_padding_10).toInt()
            }
        })

        // Local copy read from the arguments; the field of the same name is assigned from it
        // below.
        val sortingInfo: SortingPackageInfo? =
            arguments?.getSerializable("sortingInfo") as? SortingPackageInfo
        sortingInfo?.apply {
            // With a sorting store id, the store field is locked and a SearchStoreReturn is built
            // from the sorting data. dc_child is copied into a new list, which stays empty when
            // dc_child is null or empty.
            if (sorting_store_id != null) {
                inputAndDisplayStore.isEnabled = false
                inputAndDisplayStore.setText(sorting_store_name)
                selectStoreInfo = SearchStoreReturn(
                    "${sorting_store_id}",
                    null,
                    "${sorting_store_name}",
                    "",
                    "",
                    pack_store_category,
                    hub_code,
                    ArrayList<String>().apply {
                        if (!dc_child.isNullOrEmpty()) {
                            addAll(dc_child!!)
                        }
                    }
                )
                // Switches toCheckPackNumber into its validate-only branch for this preset store.
                isHandSelect = true
                updateStartButton()
            }
            this@PreparePackageFragment.sortingInfo = this
        }
    }

    private fun initListener() {
        // The store search opens only when store input is allowed, no direction is selected and a
        // pack number is entered. Its answer returns through onFragmentResult under
        // REQUEST_STORE_SEARCH.
        inputAndDisplayStore.setOnClickListener {
            if (!isInputStore) return@setOnClickListener
            if (!current.isNullOrEmpty()) {
                return@setOnClickListener
            }
            if (packNumber.tvMiddle.text.isNullOrEmpty()) {
                getToast().setText(R.string.pleaseInputPackageId)
                getToast().show()
                return@setOnClickListener
            }
            startForResult(SearchDotFragment(), REQUEST_STORE_SEARCH)
        }
        startPack.setOnClickListener {
            // A selected direction wins: it opens the direction page unless sortingInfo is
            // present, in which case the tap does nothing. With no direction selected, the store
            // page opens.
            current?.apply {
                if (sortingInfo != null) return@setOnClickListener //有输入分拣仓

                if (packNumber.tvMiddle.text.isNullOrEmpty()) {
                    getToast().setText(R.string.pleaseInputPackageId)
                    getToast().show()
                    return@setOnClickListener
                }
                openDirectionPage(this)
                return@setOnClickListener
            }
            openStorePage()
        }
    }

    // Restores an unexpired pack record saved for this pack number, or clears an expired one
    private suspend fun checkDataFromDataBase(packageId: String) {
        // Cleared on the calling thread before the lookup, so parcels from an earlier pack never
        // carry over.
        list.clear()
        withContext<Unit>(lifecycleScope.coroutineContext + Dispatchers.Default) {
            try {
                // The pack number is upper-cased for both the query and the clear below, so
                // records are matched in upper case.
                val items = getFlashAppDatabase().packageOperateDao().queryItems(packageId.toUpperCase())
                // Only the first returned item is considered. It counts as valid while its
                // expirationDate in epoch milliseconds is not earlier than now; for example, one
                // that expired a second ago falls to the clearing branch.
                if (!items.isNullOrEmpty() && items[0].expirationDate >= System.currentTimeMillis()) {
                    val record = items[0]
                    val records: List<ParcelNumberDst> = Gson().fromJson(
                        record.parcelList,
                        object : TypeToken<List<ParcelNumberDst>>() {}.type
                    )
                    // Restored parcels are appended to the field list, which is cleared before
                    // each lookup; openStorePage removes duplicates, openDirectionPage passes the
                    // list as is.
                    withContext(Dispatchers.Main) {
                        list.addAll(records)
                        // A direction record resumes the direction page with its saved
                        // directionItem. Otherwise the saved store JSON becomes selectStoreInfo
                        // and the store page opens.
                        if (record.packageType == TYPE_DIRECTION) {
                            openDirectionPage(record.directionItem!!)
                        } else {
                            selectStoreInfo = Gson().fromJson(record.packageStoreInfo, SearchStoreReturn::class.java)
                            openStorePage()
                        }
                    }
                } else if (items.isNotEmpty()) {
                    // Reached when a record exists but has expired; it is cleared for this pack
                    // number.
                    getFlashAppDatabase().packTaskDao().clearItem(packageId.toUpperCase())
                }
            } catch (e: Exception) {
                // Failures are logged and swallowed, leaving the user on this page with an empty
                // restored list.
                Log.e("TAG", e.toString())
            }
        }
    }

    /**
     * Unselects every direction but leaves lastSelectText as it is.
     */
    fun clearSelect() {
        adapter?.mDatas?.forEach {
            it.isSelect = false
        }
        adapter?.notifyDataSetChanged()
    }

    /**
     * Text of the last selected direction, or null when none is selected. It drives the start
     * button and decides which page startPack opens.
     */
    val current: String?
        get() {
            return adapter?.mDatas?.lastOrNull {
                it.isSelect
            }?.text
        }

    private fun updateStoreDisplay() {
        updateStartButton()
        selectStoreInfo?.apply {
            // The abbreviation is appended in parentheses when present, so a name "Hub" with
            // abbreviation "HB" shows as "Hub(HB)".
            val tag = if (abbreviation.isNullOrEmpty()) "" else "($abbreviation)"
            inputAndDisplayStore.setText("$name" + tag)
        }
    }

    private fun updateStartButton() {
        // Enabled only when a pack number is shown and either a store or a direction is chosen.
        startPack.isEnabled =
            (selectStoreInfo != null || !current.isNullOrEmpty()) && !TextUtils.isEmpty(packNumber.tvMiddle.text)

    }

    private fun openDirectionPage(direction: String) {

        // Passes the restored parcel list itself, not a copy, and forwards SORTING_PACK_ID from
        // this fragment's own arguments.
        start(
            DirectionPackageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(
                        KEY_PACKAGE_DETAIL_INFO, PackageDetailInfo(
                            TYPE_DIRECTION,
                            packageStore = null,
                            directionItem = direction,
                            packageId = this@PreparePackageFragment.packNumber.tvMiddle.text.toString(),
                            parcelNumberDstList = list
                        )
                    )
                    putString(
                        "SORTING_PACK_ID",
                        this@PreparePackageFragment.arguments?.getString("SORTING_PACK_ID")
                    )
                }
            }
        )
    }

    private fun openStorePage() {

        // Local list that shadows the field; the field is added below as this.list.
        val list = mutableListOf<ParcelNumberDst>()
        sortingInfo?.apply {
            // Sorting source details are mapped to parcels, with the abbreviation as the
            // destination, and placed ahead of the restored ones.
            list.addAll(pack_sorting_source_detail?.map {
                return@map ParcelNumberDst(
                    pno = it.pno,
                    dst = it.abbreviation,
                    isFromMachine = it.isFromMachine
                )
            } ?: listOf())
        }
        list.addAll(this.list)
        // Drops entries equal to an earlier one, by ParcelNumberDst equality, keeping the first
        // occurrence, so parcels in both the sorting data and the saved record appear once.
        val distinct = list.distinct()
        start(
            StorePackageFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(
                        KEY_PACKAGE_DETAIL_INFO, PackageDetailInfo(
                            TYPE_STORE,
                            packageStore = selectStoreInfo,
                            directionItem = null,
                            packageId = this@PreparePackageFragment.packNumber.tvMiddle.text.toString(),
                            parcelNumberDstList = ArrayList(distinct),
                            sortingId = sortingInfo?.id
                        )
                    )
                    putString(
                        "SORTING_PACK_ID",
                        this@PreparePackageFragment.arguments?.getString("SORTING_PACK_ID")
                    )
                }
            }
        )
    }

    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        if (showing) return
        // Only CRLF pairs are removed from the scanned text; a lone \r or \n stays in the pack
        // number.
        toCheckPackNumber(orderId.replace("\r\n", ""), isFromScanner)
    }

    /**
     * Unselects the item matching lastSelectText, then selects the one matching text. If no item
     * matches (for example a sorting number not in the grid), nothing ends up selected, yet
     * lastSelectText is still updated. Tapping "N" and then "S" leaves only "S" selected.
     */
    fun setPostionClick(text: String, isEditable: Boolean) {
        adapter?.mDatas?.lastOrNull {
            it.text == lastSelectText
        }?.isSelect = false
        lastSelectText = text
        adapter?.mDatas?.lastOrNull {
            text == it.text
        }?.isSelect = true
        adapter?.notifyDataSetChanged()

        this.mIsEditable = isEditable
    }


    protected fun toCheckPackNumber(packageId: String, isFromScanner: Boolean = true) {
        // Non-cancelable while the request runs, and dismissed afterwards whatever the outcome.
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        // Builds a fresh Retrofit client on every check. A null response skips all handling but
        // still dismisses the dialog and refreshes the button.
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .toCheckPack(packageId, isFromScanner).awaitFlashResponse()?.let {
                // Only code 1 with non-null data changes the form; any other answer leaves the
                // previous pack number and choices in place.
                if (it.code == 1) {
                    it.data?.let { data ->
                        if (isHandSelect) {
                            // Since && binds tighter than ||, the pack is rejected when its server
                            // store differs from the preset sorting store, or whenever it is a
                            // direction pack (category 1). Accepting copies the store's
                            // sorting_machine_no and shows the pack number, without a database
                            // lookup.
                            if (sortingInfo?.sorting_store_id != null && data.pack_store_dto?.id != null && data.pack_store_dto?.id != sortingInfo?.sorting_store_id || data.pack_category == 1) {//修改分拣仓提示
                                Toast.makeText(
                                    requireActivity(),
                                    R.string.is_same_pack_store,
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else {
                                selectStoreInfo?.sorting_machine_no =
                                    data.pack_store_dto?.sorting_machine_no
                                packNumber.tvMiddle.text = packageId
                            }
                        } else {//运单是否打包到分拣仓
                            when (data.pack_category) {
                                1 -> {
                                    // A category 1 answer is expected to carry pack_store_dto; its
                                    // sorting_no names the direction.
                                    val sortingNo = data.pack_store_dto!!.sorting_no
                                    // A sorting number containing B or C in any case, such as
                                    // "b2", is refused with a toast. Any other value, such as "N",
                                    // is preselected and locked.
                                    if (sortingNo?.contains("B", ignoreCase = true) == true || sortingNo?.contains(
                                            "C", ignoreCase = true
                                        ) == true
                                    ) {
                                        Toast.makeText(
                                            requireActivity(),
                                            getString(R.string.please_pack_aim_store_to_package),
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    } else {
                                        selectStoreInfo = null
                                        inputAndDisplayStore.setText("")
                                        setPostionClick(sortingNo ?: "", false)
                                        packNumber.tvMiddle.text = packageId
                                        // This suspends; if a saved record exists, the matching
                                        // page opens directly from here.
                                        checkDataFromDataBase(packageId)
                                    }
                                }
                                2 -> {
                                    // Category 2 means the server fixes the store, so the
                                    // direction grid is cleared and locked and store search is
                                    // disabled.
                                    mIsEditable = false
                                    clearSelect()
                                    isInputStore = false
                                    var pack_store_dto = data.pack_store_dto!!
                                    // Stores of category 2 need their manager info loaded before
                                    // they are selected. Others are shown at once.
                                    if (pack_store_dto.pack_store_category == 2) {
                                        loadDcInfo(pack_store_dto)
                                    } else {
                                        selectStoreInfo = pack_store_dto
                                        updateStoreDisplay()
                                    }
                                    packNumber.tvMiddle.text = packageId
                                    checkDataFromDataBase(packageId)
                                }
                                else -> {
                                    // Any other category unlocks both inputs and clears earlier
                                    // choices, so the user picks again from scratch.
                                    mIsEditable = true
                                    isInputStore = true
                                    selectStoreInfo = null
                                    inputAndDisplayStore.setText("")
                                    clearSelect()
                                    packNumber.tvMiddle.text = packageId
                                    checkDataFromDataBase(packageId)
                                }
                            }
                        }
                    }
                }
            }
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
            // Recomputed after every check, including rejected or failed ones.
            updateStartButton()
        }

    }

    /**
     * Fetches manager info for the store id and appends it to manageStoreInfo, creating that list
     * if it is null. Only then does the store become selectStoreInfo. On a failed or non-1
     * response, no store is selected.
     */
    private fun loadDcInfo(pack_store_dto: SearchStoreReturn) {

        val loadingDialog = com.velmebex.widget.dialog.LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(PackApi::class.java)
                .getDCManagerInfo(pack_store_dto.id).awaitFlashResponse()
            loadingDialog.dismiss()
            response?.let {
                if (it.code == 1) {
                    it.data?.apply {
                        if (pack_store_dto.manageStoreInfo == null) {
                            pack_store_dto.manageStoreInfo = arrayListOf()
                        }
                        pack_store_dto.manageStoreInfo?.addAll(this)
                        selectStoreInfo = pack_store_dto
                        updateStoreDisplay()
                    }
                }
            }
        }
    }


    private fun getToast(): Toast {
        return toastLazy
    }

    /**
     * Supplies the flag and the hint and title strings used by the base scan fragment's manual
     * pack number entry.
     */
    override fun getInputParams(): Bundle {
        return Bundle().apply {
            putBoolean("isNoTh", true)
            putString(
                "inputHint",
                this@PreparePackageFragment._mActivity.getString(R.string.hintInputPackNo)
            )
            putString(
                "title",
                this@PreparePackageFragment._mActivity.getString(R.string.inputPackNumber)
            )
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Takes the store picked in the search page. Category 2 stores go through loadDcInfo first;
     * any other store is selected and displayed at once.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        data?.apply {
            when (requestCode) {
                REQUEST_STORE_SEARCH -> {
                    (getSerializable("addressData") as SearchStoreReturn).apply {
                        if (this.pack_store_category == 2) {
                            loadDcInfo(this)
                        } else {
                            selectStoreInfo = this
                            updateStoreDisplay()
                        }
                    }
                }
            }
        }

    }

    companion object {
        /**
         * TYPE_DIRECTION and TYPE_STORE are the packageType values compared against saved records
         * and passed in PackageDetailInfo. REQUEST_STORE_SEARCH pairs startForResult with
         * onFragmentResult.
         */
        const val TYPE_DIRECTION = 1
        const val TYPE_STORE = 2
        const val KEY_PACKAGE_DETAIL_INFO = "packageDetailInfo"
        const val REQUEST_STORE_SEARCH = 100
    }

}
