/*
 * Holds one package being built from scanned parcels. Arguments supply a PackageDetailInfo, and
 * its parcelNumberDstList is the shared working list that scans, removals, clears and server
 * replies all edit; after each edit the list view, the count tab and the two button states are
 * refreshed. Scans pass a character check in scanResult and then go to the subclass's
 * judgeParcelInfo, which can use the store lookup, duplicate check and hint helpers here.
 * Completing takes two requests: completePack(true) asks the server to validate, a confirm dialog
 * then sends completePack(false), and success finishes the activity. Leaving while parcels are
 * still listed offers to save the list as a local draft before finishing.
 */
package com.velmebex.express.bigbar.keeper.pack

import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.NetWorkService
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseListData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.adapter.ExceptionAdapter
import com.velmebex.express.bigbar.adapter.PackAdapter
import com.velmebex.express.configuration.data.PackageOperateItem
import com.velmebex.express.core.flashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.pack.PackApi
import com.velmebex.express.pack.data.CompletePackageBody
import com.velmebex.express.pack.data.PackAddressItem
import com.velmebex.express.pack.data.PackScanData
import com.velmebex.express.pack.data.PackageDetailInfo
import com.velmebex.express.parcel.data.PackExceptionData
import com.velmebex.express.parcel.data.ParcelNumberDst
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.SoundPlayer
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.dialog.PackDialogView
import com.velmebex.widget.tabview.TabView
import com.velmebex.widget.titlebar.TitleBar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlin.comparisons.compareValues
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.anko.alert
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.longToast
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Subclasses supply only judgeParcelInfo. View setup, list editing and server completion are
 * shared here and work against the fragment_package layout and the view ids looked up below.
 */
abstract class BasePackageFragment : BaseScanFragment() {

    /**
     * Set only by loadArguments. When the arguments lack a package, the fragment leaves before
     * this is assigned, so onViewPrepared and onBackPressedSupport test isInitialized before
     * reading it.
     */
    lateinit var operatePackageInfo: PackageDetailInfo

    /**
     * Read from the SORTING_PACK_ID argument and may stay null. Only the completion request sends
     * it; the draft written in backHint takes operatePackageInfo.sortingId instead.
     */
    private var sortingPackId: String? = null

    /**
     * With validParcel true, the server checks the parcels and success only opens the
     * confirmation. With false, this is the final submission, and success ends in completeSuccess.
     * The loader cannot be cancelled, so the user waits for the reply.
     */
    private fun completePack(validParcel: Boolean = false) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCancelable(false)
        loadingDialog.show()
        // Destination code is the chosen direction for direction packages. Otherwise it is the
        // store's sorting_code, falling back to the abbreviation when the code is null or empty;
        // for example, a null sorting_code with abbreviation ABC sends ABC.
        val targetPno = if (operatePackageInfo.packageType == PreparePackageFragment.TYPE_DIRECTION) {
            operatePackageInfo.directionItem
        } else {
            operatePackageInfo.packageStore?.sorting_code.let {
                if (it.isNullOrEmpty()) {
                    operatePackageInfo.packageStore?.abbreviation
                } else {
                    operatePackageInfo.packageStore?.sorting_code
                }
            }
        }
        // launchWhenCreated suspends the block whenever the lifecycle is below CREATED, so the
        // request and the dialogs it opens only proceed against a created fragment.
        lifecycleScope.launchWhenCreated {
            try {
                // A Retrofit instance is built on every call, reusing the shared OkHttp client and
                // whatever base URL fetchCallUrl returns at that moment.
                val retrofit = NetWorkService.let {
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(
                            GsonConverterFactory.create()
                        )
                        .baseUrl(fetchCallUrl())
                        .build()
                }
                val api = retrofit.create(PackApi::class.java)
                // recent_pnos and pno_scan_list both come from the current list and skip parcels
                // without a pno. The first carries numbers only; the second adds scan origin,
                // image keys and manual-entry details.
                val body = CompletePackageBody(
                    pack_no = operatePackageInfo.packageId,
                    pack_category = operatePackageInfo.packageType,
                    direction_store_code = targetPno,
                    unseal_store_id = operatePackageInfo.packageStore?.id,
                    valid_parcel = validParcel,
                    recent_pnos = getPnoList(),
                    sorting_pack_id = sortingPackId,
                    pno_scan_list = getPackScanList()
                )
                // The TypeToken describes the reply as ResponseListData of PackExceptionData,
                // which is the type the casts in the catch block expect. The let branch runs only
                // when a non-null result comes back.
                api.completePackage(body)
                    .awaitFlashResponse(
                        throwOnUnhandled = true,
                        type = object : TypeToken<ResponseListData<PackExceptionData?>>() {}.type
                    )?.let {
                        // A validation pass still needs the user's confirmation; the confirm
                        // dialog then calls completePack(false) for the real submission.
                        if (validParcel) {
                            showCompleteConfirm()
                        } else {
                            completeSuccess()
                        }
                    }
            } catch (e: FlashErrorResponse) {
                // Code 101204 flags the returned parcels as exceptions and keeps them. Code 101208
                // removes them and shows the list with the print hint. Any other code only shows
                // the server's message as a long toast.
                when (e.errorResponse.code) {
                    101204 -> {
                        // The cast is unchecked. If errorResponse is another type or carries no
                        // data, no dialog appears and the list is left unchanged.
                        val data =
                            (e.errorResponse as? ResponseListData<PackExceptionData?>)?.data
                        data?.let {
                            displayExceptionList(it)
                        }
                    }
                    101208 -> {
                        val data =
                            (e.errorResponse as? ResponseListData<PackExceptionData?>)?.data
                        data?.let {
                            displayExceptionList(it, true)
                        }
                    }
                    else -> {
                        requireActivity().longToast(e.errorResponse.message)
                    }
                }
            } finally {
                // Runs after success and after every failure, including exceptions the catch does
                // not take, so the non-cancelable loader is always dismissed.
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Shows the success toast and finishes the host activity on the UI thread, which closes the
     * whole packing screen rather than only popping this fragment.
     */
    private fun completeSuccess() {
        doAsync {
            requireActivity().runOnUiThread {
                requireActivity().toast(R.string.packSuccess)
                _mActivity.finish()
            }
        }
    }

    private fun clearParcelList() {
        // Clearing happens only after confirmation: the right-hand button clears, and the
        // left-hand cancel does nothing.
        HintDialog(_mActivity).let { it ->
            it.setMessage(getString(R.string.hintClearData))
            it.setButtonMessage(
                getString(com.velmebex.express.update.R.string.cancel),
                getString(com.velmebex.express.update.R.string.confirm)
            )
            it.setListener(object :
                HintDialog.ButtonClickListener {
                override fun rightClick() {
                    // The list is emptied in place, then the adapter, count tab and buttons are
                    // refreshed in the same order used for every list change here. With the list
                    // empty, judgeEnable disables both complete and clear.
                    operatePackageInfo.parcelNumberDstList.clear()
                    val adapter = requireView().findViewById<ListView>(R.id.parcelList).adapter
                    val packAdapter = adapter as? PackAdapter
                    packAdapter?.updateData(operatePackageInfo.parcelNumberDstList)
                    requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text =
                        operatePackageInfo.parcelNumberDstList.size.toString()
                    judgeEnable()
                }

                override fun leftClick() {

                }
            })
            it.setCanceledOnTouchOutside(false)
            it.show()
        }
    }

    /**
     * Shows the number of listed parcels before the final submission; for example, 12 entries
     * gives the added-count text followed by 12, then the completion hint.
     */
    private fun showCompleteConfirm() {
        HintDialog(_mActivity).let { it ->
            it.setMessage(
                "${getString(R.string.hadAddNumbers)} ${operatePackageInfo.parcelNumberDstList.size}" +
                        "\n${getString(R.string.hintCompletePick)}"
            )
            it.setButtonMessage(
                getString(com.velmebex.express.update.R.string.cancel),
                getString(com.velmebex.express.update.R.string.confirm)
            )
            it.setListener(object :
                HintDialog.ButtonClickListener {
                override fun rightClick() {
                    // Sends the second, final request with validParcel false; if it succeeds, the
                    // activity finishes.
                    completePack()
                }

                override fun leftClick() {

                }
            })
            it.show()
        }
    }

    /**
     * Entries with a null or empty pno are left out, so this list can be shorter than the count
     * tab shows.
     */
    private fun getPackScanList(): ArrayList<PackScanData> {
        val list = arrayListOf<PackScanData>()
        operatePackageInfo.parcelNumberDstList.forEach {
            if (!it.pno.isNullOrEmpty()) {
                list.add(
                    PackScanData(
                        it.pno,
                        it.isFromScanner,
                        it.image_keys,
                        it.parcel_scan_manual_import_category,
                        it.illegal_bar_code,
                        it.manual_import_reason
                    )
                )
            }
        }
        return list
    }

    /**
     * Uses the same filter and order as getPackScanList, so both request fields name the same
     * parcels.
     */
    private fun getPnoList(): ArrayList<String> {
        val list = arrayListOf<String>()
        operatePackageInfo.parcelNumberDstList.forEach {
            if (!it.pno.isNullOrEmpty()) {
                list.add(it.pno!!)
            }
        }
        return list
    }


    override fun getLayoutRes(): Int {
        return R.layout.fragment_package
    }


    /**
     * Reads the package from the packageDetailInfo argument. If it is missing or of another type,
     * this goes back and returns before operatePackageInfo is set, which callers detect with
     * isInitialized.
     */
    private fun loadArguments() {
        val serializable = arguments?.getSerializable("packageDetailInfo")
        val packageDetailInfo = serializable as? PackageDetailInfo
        sortingPackId = arguments?.getString("SORTING_PACK_ID")
        if (packageDetailInfo == null) {
            _mActivity.onBackPressed()
            return
        }
        operatePackageInfo = packageDetailInfo

        requireView().findViewById<TabView>(R.id.packNumber).tvMiddle.text = packageDetailInfo.packageId
        // The destination tab uses the same type split as completePack but shows the store name
        // rather than its code.
        requireView().findViewById<TabView>(R.id.destination).tvMiddle.text =
            if (packageDetailInfo.packageType == PreparePackageFragment.TYPE_DIRECTION) packageDetailInfo.directionItem else packageDetailInfo.packageStore?.name
        requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text =
            packageDetailInfo.parcelNumberDstList.size.toString()
        val listView = requireView().findViewById<ListView>(R.id.parcelList)
        // The adapter receives the live list object, and each later edit calls updateData with the
        // same list to redraw.
        listView.adapter = PackAdapter().apply {
            updateData(packageDetailInfo.parcelNumberDstList)
            setListener(object :
                PackAdapter.PackListener {
                override fun removeData(position: Int) {
                    // position is used directly as an index into the shared list, so the adapter
                    // must show rows in list order. The empty check stops the removal when nothing
                    // is listed.
                    if (operatePackageInfo.parcelNumberDstList.isEmpty()) return
                    operatePackageInfo.parcelNumberDstList.removeAt(position)
                    val adapter = requireView().findViewById<ListView>(R.id.parcelList).adapter
                    val packAdapter = adapter as? PackAdapter
                    packAdapter?.updateData(operatePackageInfo.parcelNumberDstList)
                    requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text =
                        operatePackageInfo.parcelNumberDstList.size.toString()
                    judgeEnable()
                }

                // Opens parcel details for the tapped row, passing its pno under the key pno.
                override fun toDetailPage(position: Int) {
                    val parcelDetailFragment = ParcelDetailFragment()
                    val bundle = Bundle()
                    bundle.putString(
                        "pno",
                        operatePackageInfo.parcelNumberDstList[position].pno
                    )
                    parcelDetailFragment.arguments = bundle
                    start(parcelDetailFragment)
                }
            })
        }
    }

    /**
     * Returns the address entry for a parcel number, or null when the scan is rejected or neither
     * lookup key exists. A rejected scan plays the fail sound and shows a toast.
     */
    protected suspend fun getParcelStoreInfo(pno: String): PackAddressItem? {
        // The number is uppercased before the prefix check and key building, so a lowercase scan
        // resolves to the same rows.
        val upperCase = pno.toUpperCase()
        if (!upperCase.startsWith("TH", true)) {
            MiscUtils.playSound(R.raw.operate_fail)
            requireActivity().toast(R.string.pleaseScanOurPno)
            return null
        }
        // At least seven characters are required so that both the six-character city part and a
        // separate last character exist.
        if (upperCase.length <= 6) {
            MiscUtils.playSound(R.raw.operate_fail)
            requireActivity().toast(R.string.pleaseScanOurPno)
            return null
        }

        // For TH1234567X, cityCode is TH1234 and district is X, so the first query key is
        // TH1234_X.
        val cityCode = upperCase.substring(0, 6)
        val district = upperCase.last().toString()
        // The database reads run on Dispatchers.Default, keeping them off the main thread while
        // the caller suspends.
        val districtBaseItem = withContext(Dispatchers.Default) {
            flashAppDatabase.packAddressDao()
                .queryItem("${cityCode}_${district}")
        }
        // When no district-level row exists, the lookup falls back to the city key alone, for
        // example TH1234; that result may also be null.
        if (districtBaseItem == null) {
            return withContext(Dispatchers.Default) {
                flashAppDatabase.packAddressDao()
                    .queryItem(cityCode)
            }
        } else {
            return districtBaseItem
        }
    }

    /**
     * Builds a key from the first six characters plus the seventh, for example TH1234567 gives
     * TH1234_5. Unlike getParcelStoreInfo, it does not uppercase and uses the seventh character,
     * not the last. Callers must pass at least seven characters or substring throws. A number
     * without the TH prefix gets a toast and null.
     */
    protected fun getParcelString(pno: String): String? {
        if (pno.startsWith("TH", true)) {
            val substring = pno.substring(0, 6)
            val hub = pno.substring(6, 7)
            return if (hub.isNotEmpty()) {
                "${substring}_${hub}"
            } else {
                substring
            }
        } else {
            requireActivity().toast(R.string.pleaseScanOurPno)
            return null
        }
    }

    /**
     * Plays the fail sound and shows an alert with a single confirm button. dialog is assigned
     * from show() only after the builder runs, and the click handler reads it later, so it is a
     * nullable var captured by the lambda.
     */
    fun hintScanPnoProblem(hintString: String) {
        SoundPlayer.play(_mActivity, R.raw.operate_fail) {}
        var dialog: DialogInterface? = null
        dialog = requireActivity().alert {
            val icon = PackDialogView(_mActivity)
            customView = icon.setViewText(
                hintString,
                resources.getString(com.velmebex.express.update.R.string.confirm)
            ).onConfirmClickListener {
                dialog?.dismiss()
            }
        }.show()
    }

    /**
     * Wires back, complete and clear, and must run after loadArguments because the handlers read
     * operatePackageInfo. Back goes through backHint only while parcels are listed, and complete
     * always starts with the validation pass.
     */
    fun initListener() {
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            val parcelNumberDst = operatePackageInfo.parcelNumberDstList
            if (parcelNumberDst.isNotEmpty()) {
                backHint()
            } else {
                _mActivity.onBackPressed()
            }
        }
        requireView().findViewById<TextView>(R.id.complete).setOnClickListener {
            completePack(true)
        }
        requireView().findViewById<TextView>(R.id.clear).setOnClickListener {
            clearParcelList()
        }


    }


    /**
     * Both actions are enabled exactly when at least one parcel is listed; call this after every
     * change to the list.
     */
    protected fun judgeEnable() {
        requireView().findViewById<TextView>(R.id.complete).isEnabled =
            operatePackageInfo.parcelNumberDstList.isNotEmpty()
        requireView().findViewById<TextView>(R.id.clear).isEnabled =
            operatePackageInfo.parcelNumberDstList.isNotEmpty()
    }

    /**
     * Checks for a duplicate ignoring case. The last matching entry moves to the top, the list is
     * redrawn, and true tells the caller not to add the number again. The count tab stays
     * unchanged because the size does not change; for example, scanning th001 when TH001 is third
     * moves it to first.
     */
    protected fun judgeSamePno(pno: String): Boolean {
        val find = operatePackageInfo.parcelNumberDstList.findLast {
            it.pno.equals(pno, true)
        }
        find?.let {
            operatePackageInfo.parcelNumberDstList.remove(it)
            operatePackageInfo.parcelNumberDstList.add(0, it)
            val adapter = requireView().findViewById<ListView>(R.id.parcelList).adapter
            val packAdapter = adapter as? PackAdapter
            packAdapter?.updateData(operatePackageInfo.parcelNumberDstList)
            return true
        }
        return false
    }

    /**
     * While parcels are listed, consumes the back press and shows the draft prompt. Before
     * operatePackageInfo exists, default back handling runs.
     */
    override fun onBackPressedSupport(): Boolean {
        if (!::operatePackageInfo.isInitialized) return super.onBackPressedSupport()
        val parcelNumberDst = operatePackageInfo.parcelNumberDstList
        return if (parcelNumberDst.isNotEmpty()) {
            backHint()
            true
        } else {
            super.onBackPressedSupport()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops any sound started by hintScanPnoProblem or the scan helpers once the fragment is
        // destroyed.
        SoundPlayer.stop()
    }

    /**
     * Order matters here: loadArguments must set operatePackageInfo before listeners and button
     * states are set up, and nothing else runs if it left the screen. The sorting machine tab is
     * shown only when the store names a machine.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        loadArguments()
        if (!::operatePackageInfo.isInitialized) return
        initListener()
        judgeEnable()
        val info = operatePackageInfo
        if (!TextUtils.isEmpty(info.packageStore?.sorting_machine_no)) {
            requireView().findViewById<TabView>(R.id._sorting_machine).apply {
                visibility = View.VISIBLE
            }.tvMiddle.text = info.packageStore?.sorting_machine_no
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Any character outside ASCII letters and digits rejects the scan with a retry toast; for
     * example, TH123-45 is refused. Accepted codes go to the subclass unchanged.
     */
    override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
        val pattern = "[^a-zA-Z0-9]"
        if (pattern.toRegex().containsMatchIn(orderId)) {
            requireActivity().toast(R.string.scanErrorPleaseAgain)
            return
        }
        judgeParcelInfo(orderId, isFromScanner, inputData)
    }

    /**
     * Receives the number, the scanner flag and the input data exactly as scanResult got them,
     * after the character check.
     */
    abstract fun judgeParcelInfo(pno: String, isFromScanner: Boolean, inputData: InputData?)

    /**
     * The right-hand button saves the current list as a draft keyed by the uppercased package id,
     * replacing any earlier draft for that id, and then finishes the activity. The left-hand
     * button keeps the user on the page.
     */
    private fun backHint() {
        HintDialog(_mActivity).let {
            it.setMessage(getString(R.string.packBackHint))
            it.setButtonMessage(
                getString(R.string.stayOnPage),
                getString(R.string.confirmBack)
            )
            it.setListener(object :
                HintDialog.ButtonClickListener {
                override fun rightClick() {
                    // Database work runs in doAsync, off the main thread. Errors are caught
                    // without action, and the finally block still finishes the activity on the UI
                    // thread, so leaving does not wait on a successful save.
                    doAsync {
                        try {
                            ////此处应该调用删除数据库旧数据,调用flashAppDatabase.packageOperateDao().clearItem()方法
                            val queryItem =
                                flashAppDatabase.packageOperateDao()
                                    .queryItems(operatePackageInfo.packageId.toUpperCase())
                            queryItem?.let {
                                if (it.isNotEmpty()) {
                                    flashAppDatabase.packageOperateDao()
                                        .clearItem(operatePackageInfo.packageId.toUpperCase())
                                }
                            }
                            // Store info and parcels are stored as Gson JSON. The draft expires
                            // three hours after saving, since 3 × 60 × 60 × 1000 ms is added to
                            // the current time.
                            flashAppDatabase.packageOperateDao()
                                .addItem(
                                    PackageOperateItem(
                                        packageId = operatePackageInfo.packageId.toUpperCase(),
                                        packageType = operatePackageInfo.packageType,
                                        directionItem = operatePackageInfo.directionItem,
                                        packageStoreInfo = operatePackageInfo.packageStore?.let { Gson().toJson(it) },
                                        parcelList = Gson().toJson(operatePackageInfo.parcelNumberDstList),
                                        expirationDate = System.currentTimeMillis() + 3 * 60 * 60 * 1000 + 0,
                                        courierId = "",
                                        sortingPackId = operatePackageInfo.sortingId
                                    )
                                )

                        } catch (e: Exception) {
                        } finally {
                            uiThread {
                                _mActivity.finish()
                            }
                        }
                    }
                }

                override fun leftClick() {

                }
            })
            it.show()
        }
    }

    /**
     * Shows the server's exception list in an alert, then updates the local list. With
     * confirmShowBoolean false, matching parcels are flagged and kept. With it true, they are
     * removed, and the confirm button is shown to close the dialog. Matching compares pno with
     * current_pno, ignoring case.
     */
    private fun displayExceptionList(
        list: List<PackExceptionData?>,
        confirmShowBoolean: Boolean = false
    ) {
        val filterNotNull = list.filterNotNull()
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            val rejectView = LinearLayout.inflate(
                context,
                R.layout.pack_exception_list_view,
                null
            )
            rejectView.findViewById<ListView>(R.id.rejectReasonList).adapter = ExceptionAdapter(
                filterNotNull, confirmShowBoolean
            )
            rejectView.findViewById<TextView>(R.id.titleHint)
                .setText(if (confirmShowBoolean) getString(R.string.pleaseChangePrintHint) else _mActivity.getText(R.string.exceptionListHint))
            rejectView.findViewById<TextView>(R.id.cancelChoose).setVisibility(View.GONE)
            rejectView.findViewById<TextView>(R.id.confirmPrint)
                .setVisibility(if (confirmShowBoolean) View.VISIBLE else View.GONE)
            rejectView.findViewById<TextView>(R.id.confirmPrint).setOnClickListener {
                dialog?.dismiss()
            }
            rejectView.findViewById<ListView>(R.id.rejectReasonList)
                .setOnItemClickListener { parent, view, position, id -> }
            customView = rejectView


        }.show()

        // Flags are only set here and never cleared, so a parcel flagged by an earlier reply stays
        // flagged.
        if (!confirmShowBoolean) {
            operatePackageInfo.parcelNumberDstList.forEach { itemInner ->
                if (filterNotNull.any { it?.current_pno.equals(itemInner.pno, true) }) {
                    itemInner.exception = true
                }
            }
        } else {
            // Matches are collected first and removed afterwards, so the list is not modified
            // while forEach walks it.
            val list2 = mutableListOf<ParcelNumberDst>()
            operatePackageInfo.parcelNumberDstList.forEach { itemInner ->
                if (list.any { itemInner.pno.equals(it?.current_pno, true) }) {
                    list2.add(itemInner)
                }
            }
            operatePackageInfo.parcelNumberDstList.removeAll(list2)
        }
        // Flagged parcels move to the front. For example, [A, B*, C, D*] becomes [B*, D*, A, C],
        // and the stable sort keeps the order within each group.
        if (operatePackageInfo.parcelNumberDstList.size > 1) {
            operatePackageInfo.parcelNumberDstList.sortWith(ExceptionComparator())
        }
        // Refreshes the adapter, count and buttons, because removal can shrink or empty the list.
        val adapter = requireView().findViewById<ListView>(R.id.parcelList).adapter
        val packAdapter = adapter as? PackAdapter
        packAdapter?.updateData(operatePackageInfo.parcelNumberDstList)
        requireView().findViewById<TabView>(R.id.parcelNumbers).tvMiddle.text =
            operatePackageInfo.parcelNumberDstList.size.toString()
        judgeEnable()

    }

    /**
     * 异常件排在前面
     */
    class ExceptionComparator : Comparator<ParcelNumberDst> {
        /**
         * compareValues orders false before true, so negating the flags puts exception parcels
         * first; equal flags compare as 0.
         */
        override fun compare(o1: ParcelNumberDst, o2: ParcelNumberDst): Int {
            return compareValues(!o1.exception, !o2.exception)
        }

    }
}
