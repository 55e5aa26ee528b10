/*
 * Runs an outbound scan screen: the user picks car or air transport, a van line and a next
 * station, then scans or types parcel or pack numbers that are checked locally and sent out.
 * Scanned rows are listed below with a count, and each row can be removed. Fields carry the shared
 * state: mNextStation and typeTrans gate every scan, pnoId blocks a new scan while one is pending,
 * and scanList backs both the row adapter and the count label. When the arguments carry proof
 * data, the line is fixed from it and its stations, scan list and weights are loaded; otherwise
 * the full station and line lists are fetched for free choice.
 */
package com.velmebex.express.bigbar.keeper

import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ParcelDetailFragment
import com.velmebex.express.bigbar.PackDetailFragment
import com.velmebex.express.bigbar.adapter.LineDataAdapter
import com.velmebex.express.bigbar.adapter.NextStationAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.driveout.CancelOutBody
import com.velmebex.express.driveout.DriveService
import com.velmebex.express.driveout.OutProofData
import com.velmebex.express.driveout.ParcelOutCheckBody
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.LineDataInfo
import com.velmebex.express.parcel.data.OutReturnData
import com.velmebex.express.parcel.data.StationInfo
import com.velmebex.express.scan_retry.OutRetryData
import com.velmebex.express.scan_retry.ScannerRetryInterface
import com.velmebex.express.update.R as UpdateR
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.titlebar.TitleBar

import com.velmebex.view.click.clickWithTriggerToast

import org.jetbrains.anko.internals.AnkoInternals

import retrofit2.Retrofit

class NewOutScanFragment : BaseScanFragment(), ScannerRetryInterface {
    /**
     * Row adapter for scanList. It is assigned in onViewPrepared before initListener attaches it
     * to the list view, so nothing may touch it earlier.
     */
    internal lateinit var adapter: BaseItemAdapter<OutReturnData>

    /**
     * Line chosen in the line popup, or the line passed to showLineTypePop as nextData.
     */
    internal var mLineData : LineDataInfo? = null
    /**
     * Transport type dropdown (car or air). It is built in initPopWindow, and the typeText
     * listener assumes that has already run.
     */
    private lateinit var typePop : PopupWindow
    lateinit var typeView : View
    /**
     * Built lazily on the first showLineTypePop call that finds line data, then reused for every
     * later call.
     */
    private var lineTypePop : PopupWindow? = null
    /**
     * Station that scans are sent to. scanResult rejects every scan while this is null, and
     * changing the type or the line clears it.
     */
    internal var mNextStation : StationInfo? = null
    /**
     * Read from the "packNubm" argument. When set, its id scopes the scan list, cancels and check
     * reports, and its van line fixes the line label.
     */
    internal var proofData : OutProofData? = null

    /**
     * Mirrors the rows shown by adapter. After every change the count label arrival_number is set
     * to its size.
     */
    val scanList = ArrayList<OutReturnData>()
    /**
     * Cached full station list. An empty search restores it in place of the filtered results.
     */
    private val nextStations = ArrayList<StationInfo>()
    private val lineDataList = ArrayList<LineDataInfo>()
    /**
     * Order number of the scan in flight. While it is non-empty, scanResult ignores new scans, and
     * cancelArrival resets it to empty.
     */
    var pnoId = "" //订单重复扫描过滤
    /**
     * 1 means car (line and next station shown), 2 means air (flight number input shown). These
     * match the two choices in typePop.
     */
    var typeTrans : Int = 1 //运输类型
    var printOrderId : String? = null
    private var retryData : OutRetryData? = null

    /**
     * Called when a station is picked from the search list. It stores the station and collapses
     * the search box back to the label.
     */
    private val nextStationAdapter = NextStationAdapter {
        mNextStation = it
        if (mNextStation != null) {
            // Label is "short(name)". For example, short name "BKK" and name "Hub A" give "BKK(Hub
            // A)", and an empty short name gives "(Hub A)".
            requireView().findViewById<TextView>(R.id.nextText).text = "${if (mNextStation!!.next_store_short_name.isNullOrEmpty()) "" else mNextStation!!.next_store_short_name}(${mNextStation!!.name})"
        } else {
            requireView().findViewById<TextView>(R.id.nextText).text = null
        }
        requireView().findViewById<TextView>(R.id.nextText).visibility = View.VISIBLE
        // The box is hidden before its text is cleared, so the watcher's afterTextChanged sees
        // GONE and returns without starting a search.
        requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility = View.GONE
        requireView().findViewById<ClearImageEditText>(R.id.inputNext).setText(null)
        requireView().findViewById<RecyclerView>(R.id.list_reimburse_category).visibility = View.GONE
    }

    /**
     * Pending debounced search. It is kept in a field so each new keystroke can remove the
     * previous one before posting a fresh one.
     */
    private var searchTask = NextStationRunnable("")

    // Builds a Retrofit service against the current call URL.
    private fun <T> createService(service: Class<T>): T {
        // A new Retrofit instance is built on every call, so the base URL is read again each time.
        return Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build()
            .create(service)
    }

    /**
     * Replaces scanList with the server's rows for the current proof. It needs proofData to be
     * non-null and is only called after that is checked.
     */
    private fun loadScanList() {
        lifecycleScope.launchWhenCreated {
            val response = createService(DriveService::class.java)
                .getOutScanList(proofData!!.id)
                .awaitFlashResponse()
            // A missing response or any code other than 1 leaves the list and count untouched.
            if (response == null || response.code != 1) return@launchWhenCreated
            // Stops if the view was torn down while the request was in flight.
            if (view?.findViewById<TextView>(R.id.arrival_number) == null) return@launchWhenCreated
            // When data is null the old rows are kept, but the count and adapter below are still
            // refreshed.
            response.data?.let { data ->
                scanList.clear()
                scanList.addAll(data)
            }
            requireView().findViewById<TextView>(R.id.arrival_number).text = "${scanList.size}"
            adapter.updateData(scanList)
        }
    }

    /**
     * Loads the stations of one van line and picks the first as the default next station. idStr
     * overrides the proof's van_line_id, as when a line is picked from the popup.
     */
    private fun loadNextStations(idStr : String? = null) {
        lifecycleScope.launchWhenCreated {
            var response = createService(DriveService::class.java)
                .getLineId(idStr ?: proofData!!.van_line_id!!)
                .awaitFlashResponse()
                ?: return@launchWhenCreated
            if (response.code != 1) return@launchWhenCreated
            // Also bails out if the fragment was detached, the activity is finishing or the view
            // is gone, because the result writes to views.
            response?.let { data ->
                if (isDetached) return@launchWhenCreated
                if (_mActivity.isFinishing) return@launchWhenCreated
                if (view?.findViewById<TextView>(R.id.nextText) == null) return@launchWhenCreated
                nextStations.clear()
                nextStations.addAll(data.data!!)

                nextStationAdapter.nextStationChange(data.data!!)
                // The old selection is cleared first, so an empty station list leaves no station
                // and scanning stays blocked.
                mNextStation = null
                requireView().findViewById<TextView>(R.id.nextText).text = null

                if (data.data?.size != 0) {
                    mNextStation = data.data!![0]
                    // The default shows only the station name, not the "short(name)" form the
                    // search selection uses.
                    requireView().findViewById<TextView>(R.id.nextText).text = data.data!![0].name
                }

            }
        }
    }

    /**
     * Collapses both inline editors back to their labels and hides the keyboard and the station
     * list. The trimmed flight number is copied into the typeKey label so it stays visible.
     */
    protected fun inputTypeKeyHidden(){
        requireView().findViewById<ClearImageEditText>(R.id.input_type_key).clearFocus()
        if(requireView().findViewById<ClearImageEditText>(R.id.input_type_key).visibility == View.VISIBLE){
            requireView().findViewById<ClearImageEditText>(R.id.input_type_key).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.typeKey).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.typeKey).text = requireView().findViewById<AppCompatEditText>(R.id.input_type_key).text.toString().trim()
        }
        requireView().findViewById<RecyclerView>(R.id.list_reimburse_category).visibility = View.GONE
        if(requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility == View.VISIBLE){
            requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.nextText).visibility = View.VISIBLE
        }

        hideSoftInput()
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    private fun initListener() {
        // Back on the title bar closes the whole activity, not just this fragment.
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.finish()
        }
        requireView().findViewById<RecyclerView>(R.id.lv_arrival).layoutManager = LinearLayoutManager(_mActivity)
        requireView().findViewById<RecyclerView>(R.id.lv_arrival).adapter = adapter

        // Opens station search. Other editors are collapsed first, and the box starts empty with
        // the full cached list shown.
        requireView().findViewById<TextView>(R.id.nextText).setOnClickListener {
            inputTypeKeyHidden()
            requireView().findViewById<ClearImageEditText>(R.id.inputNext).setText(null)
            showSoftInput(requireView().findViewById(R.id.nextText))
            nextStationAdapter.nextStationChange(nextStations)
            requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.nextText).visibility = View.GONE
            requireView().findViewById<RecyclerView>(R.id.list_reimburse_category).visibility =
                View.VISIBLE
        }
        // Opens the flight number editor prefilled from its label, with the cursor placed at the
        // end; an empty label gives an empty box.
        requireView().findViewById<TextView>(R.id.typeKey).setOnClickListener {
            inputTypeKeyHidden()
            requireView().findViewById<TextView>(R.id.typeKey).visibility = View.GONE
            requireView().findViewById<ClearImageEditText>(R.id.input_type_key).visibility =
                View.VISIBLE
            showSoftInput(requireView().findViewById(R.id.input_type_key))
            if (requireView().findViewById<TextView>(R.id.typeKey).text.isNullOrEmpty()) requireView().findViewById<EditText>(R.id.input_type_key).setText(null)
            else {
                requireView().findViewById<EditText>(R.id.input_type_key).setText(
                    requireView().findViewById<TextView>(R.id.typeKey).text
                )
                requireView().findViewById<ClearImageEditText>(R.id.input_type_key).setSelection(
                    requireView().findViewById<AppCompatEditText>(R.id.input_type_key).text?.length ?: 0
                )
            }
        }

        requireView().findViewById<TextView>(R.id.typeText).setOnClickListener {
            inputTypeKeyHidden()
            typePop.showAsDropDown(requireView().findViewById<View>(R.id.typeBg), 0, 0, Gravity.CENTER)
        }

        // Opens the line popup and closes any open station search so only one list is visible at a
        // time.
        requireView().findViewById<TextView>(R.id.lineText).setOnClickListener {
            this.showLineTypePop()
            requireView().findViewById<RecyclerView>(R.id.list_reimburse_category).visibility = View.GONE
            if (requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility == View.VISIBLE){
                requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.nextText).visibility = View.VISIBLE
            }
        }

        requireView().findViewById<ClearImageEditText>(R.id.inputNext).addTextChangedListener(object : TextWatcher {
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

                // Debounces station search. For example, typing "ab" then "abc" within 500 ms
                // removes the first task, so only "abc" is searched.
                override fun afterTextChanged(s: Editable?) {
                    requireView().findViewById<ClearImageEditText>(R.id.inputNext).removeCallbacks(searchTask)
                    // Text set while the box is hidden, such as a clear on collapse, must not
                    // start a search.
                    if (requireView().findViewById<ClearImageEditText>(R.id.inputNext).visibility == View.GONE) return
                    // An empty or blank query shows the cached full list without a request.
                    if (s.isNullOrEmpty() || s.trim().isEmpty()) {
                        nextStationAdapter.nextStationChange(nextStations)
                    } else {
                        searchTask = NextStationRunnable(s.toString())
                        requireView().findViewById<ClearImageEditText>(R.id.inputNext).postDelayed(searchTask, 500)
                    }
                }

        })

        // Refresh reloads the full station list and the line data silently, and the van's loaded
        // weight against its limit.
        requireView().findViewById<ImageView>(R.id._overloading_refresh).clickWithTriggerToast {
            loadNextStation()
            loadLineData(false)
            OverloadingWeightListener(this@NewOutScanFragment).invoke(it)
        }
    }

    /**
     * Delayed search task. Its name is the query text captured at post time.
     */
    inner class NextStationRunnable(val name: String): Runnable {
        override fun run() {
            loadNextStation(name)
        }
    }

    /**
     * Wires the station search list to its adapter and builds the transport type dropdown. Its
     * choices reset the station and switch which inputs are shown.
     */
    private fun initPopWindow() {
        requireView().findViewById<RecyclerView>(R.id.list_reimburse_category).layoutManager = LinearLayoutManager(_mActivity,LinearLayoutManager.VERTICAL,false)
        requireView().findViewById<RecyclerView>(R.id.list_reimburse_category).adapter = nextStationAdapter
        typeView = View.inflate(context, R.layout.airplan_car,null)
        typePop = PopupWindow(typeView,ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        typePop.isOutsideTouchable = true
        typePop.setBackgroundDrawable(BitmapDrawable())

        typeView.findViewById<LinearLayout>(R.id.fl_air).setOnClickListener{
            // Air hides the line row and shows the flight number input. It clears the line text
            // and station, so a station must be picked again before scanning.
            typeTrans = 2
            typeView.findViewById<ImageView>(R.id.chosed_air).visibility = View.VISIBLE
            typeView.findViewById<ImageView>(R.id.chosed_car).visibility = View.INVISIBLE
            mNextStation = null
            requireView().findViewById<TextView>(R.id.nextText).text = null
            requireView().findViewById<TextView>(R.id.typeText).text = getString(R.string.air_transport)
            requireView().findViewById<TextView>(R.id.lineText).text = null
            requireView().findViewById<Group>(R.id.lineGroup).visibility = View.INVISIBLE
            requireView().findViewById<LinearLayout>(R.id.llInput).visibility = View.VISIBLE
            typePop.dismiss()
            requireView().findViewById<TextView>(R.id.lineText).isEnabled = true
        }
        typeView.findViewById<LinearLayout>(R.id.fl_car).setOnClickListener{
            // Car restores the line row and clears the flight number. With proof data it puts the
            // fixed line back and reloads that line's stations, which sets a new default.
            typeTrans = 1
            typeView.findViewById<ImageView>(R.id.chosed_car).visibility = View.VISIBLE
            typeView.findViewById<ImageView>(R.id.chosed_air).visibility = View.INVISIBLE
            requireView().findViewById<Group>(R.id.lineGroup).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.llInput).visibility = View.GONE
            mNextStation = null
            requireView().findViewById<TextView>(R.id.nextText).text = null
            requireView().findViewById<TextView>(R.id.typeText).text = getString(R.string.car_transport)
            requireView().findViewById<TextView>(R.id.typeKey).text = null
            requireView().findViewById<EditText>(R.id.input_type_key).setText(null)
            typePop.dismiss()
            if(proofData != null){
                requireView().findViewById<TextView>(R.id.lineText).text = proofData!!.van_line_name
                requireView().findViewById<TextView>(R.id.lineText).isEnabled = false
                loadNextStations()
            }
        }
    }

    /**
     * Layout resource for this screen.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_outscan
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        proofData = arguments?.getSerializable("packNubm") as OutProofData?

        if (proofData != null){
            requireView().findViewById<TextView>(R.id.lineText).text = proofData!!.van_line_name
            requireView().findViewById<TextView>(R.id.lineText).isEnabled = false
            // Shows the limit as "/<loading weight>KG" beside the current parcel weight.
            requireView().findViewById<TextView>(R.id._overloading_limit).text =
                "/${ParcelTextFormatter.getWeightTextLong(proofData!!.proof_weight.loading_weight)}KG"

            val parcelWeightValue = proofData!!.proof_weight.parcel_weight
            val parcelLoadingValue = proofData!!.proof_weight.loading_weight

            // Parcel weight is shown in red when it exceeds the loading weight; for example, 1200
            // against 1000 turns red, and 1000 against 1000 stays black.
            if (parcelWeightValue > parcelLoadingValue) {
                requireView().findViewById<TextView>(R.id._overloading_text).setTextColor(resources.getColor(UpdateR.color.color_fe00))
            } else {
                requireView().findViewById<TextView>(R.id._overloading_text).setTextColor(resources.getColor(R.color.black))
            }
            requireView().findViewById<TextView>(R.id._overloading_text).text = ParcelTextFormatter.getWeightTextLong(proofData!!.proof_weight.parcel_weight)
            loadNextStations()
            loadScanList()
        } else {
            // Without proof data there is no fixed line, so the full station list and the line
            // list are fetched without showing the popup.
            loadNextStation()
            loadLineData(false)
        }
        if (proofData != null){
            // Van line mode 3 hides the whole weight block.
            if (proofData!!.van_line_mode == 3 ){
                requireView().findViewById<ConstraintLayout>(R.id._overloading_layout).visibility = View.GONE
            }
        }
        adapter = object : BaseItemAdapter<OutReturnData>(R.layout.item_three_outscan){
            override fun fillData(holder: BaseViewHolder, position: Int, data: OutReturnData) {
                // Shows recent_pno, falling back to pack_no when it is null or empty. The remove
                // button cancels that same number.
                holder.findView<TextView>(R.id.columnOne).text = if (data.recent_pno.isNullOrEmpty()) data.pack_no else data.recent_pno
                holder.findView<TextView>(R.id.columnTwo).text = data.express_category_text
                holder.findView<TextView>(R.id.columnTwo).visibility = View.GONE
                holder.findView<TextView>(R.id.columnThree).text = "${if (data.next_store_short_name.isNullOrEmpty()) "" else data.next_store_short_name}(${data.next_store_name})"
                holder.findView<TextView>(R.id._remove).setOnClickListener {
                    // The row position is passed so that a successful cancel removes exactly that
                    // entry from scanList.
                    cancelArrival(if (data.recent_pno.isNullOrEmpty()) data.pack_no else data.recent_pno, false, LoadingDialog(_mActivity), position)
                }
                holder.itemView.setOnClickListener {
                    inputTypeKeyHidden()
                    // Rows without a recent_pno open the pack detail screen inside a shell
                    // activity. Rows with one push the parcel detail fragment for that pno.
                    if (scanList[position].recent_pno.isNullOrEmpty()) {
                        val params = Bundle()
                        params.putString("packNubm", data.pack_no)
                        AnkoInternals.internalStartActivity(
                            requireActivity(),
                            CourierShellActivity::class.java,
                            arrayOf<Pair<String, Any?>>(
                                "fragment_class_name" to PackDetailFragment::class.java.canonicalName,
                                "params" to params
                            )
                        )
                    }else{
                        var fragment = ParcelDetailFragment()
                        val bundle = Bundle()
                        bundle.putSerializable("pno",scanList[position].pno)
                        fragment.arguments = bundle
                        this@NewOutScanFragment.start(fragment)
                    }
                }
            }
        }
        initPopWindow()
        initListener()
    }

    /**
     * Saves the arguments for retryRequest first, then runs the out-scan request in a lifecycle
     * coroutine with isFromScanner moved to the last position.
     */
    internal fun outWarehouse(orderId: String,
                     normal: Boolean = true,
                     shipment_switch: Boolean = true,
                     skippedEnabled: Boolean = false,
                     isFromScanner: Boolean,
                     check_hub_to_hub: Boolean = true,
                     inputData: InputData?) {
        saveRetryData(orderId,normal,shipment_switch,skippedEnabled, isFromScanner, check_hub_to_hub,inputData)
        lifecycleScope.launchWhenCreated { outWarehouse(orderId, normal, shipment_switch, skippedEnabled, check_hub_to_hub, inputData, isFromScanner) }
    }

    /**
     * Replays the last saved out-scan with the same arguments. This also saves them again, and
     * does nothing if nothing was ever saved.
     */
    override fun retryRequest() {
        retryData?.let {
            outWarehouse(
                it.orderId,
                it.normal,
                it.shipment_switch,
                it.skippedEnabled,
                it.isFromScanner,
                it.check_hub_to_hub,
                it.inputData
            )
        }
    }

    /**
     * Checks a scanned or typed number before sending it out: nothing pending, a next station
     * chosen, a flight number for air, and not already listed. The checks run in that order.
     */
    override fun scanResult(
        orderId: String,
        isFromScanner: Boolean,
        inputData: InputData?) {
        if(pnoId.isNotEmpty()) return
        if(mNextStation == null){
            Toast.makeText(requireActivity(),R.string.next_station_null,Toast.LENGTH_SHORT).show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }
        // Air transport (typeTrans 2) needs a flight number; an empty box fails with a sound.
        if(requireView().findViewById<AppCompatEditText>(R.id.input_type_key).text.toString().isEmpty() && typeTrans == 2 ){
            Toast.makeText(requireActivity(),R.string.hintInputFlightNumber,Toast.LENGTH_SHORT).show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }
        val hasScan = orderId + resources.getString(R.string.hint_aready_scan)
        // The scan is upper-cased before comparing, so "ab12" matches a row whose pno, pack_no or
        // recent_pno is "AB12". Stored values are compared as they are.
        val repeat = scanList.any {
            orderId.toUpperCase() == it.pno || orderId.toUpperCase() == it.pack_no || orderId.toUpperCase() == it.recent_pno}
        if (repeat) {
            Toast.makeText(requireActivity(),hasScan,Toast.LENGTH_SHORT).show()
            MiscUtils.playSound(R.raw.operate_fail)
            return
        }
        if(orderId == pnoId){
            return
        }
        // Marks the number as pending before sending, so later scans are dropped until
        // cancelArrival clears pnoId.
        pnoId = orderId
        // Sends with the defaults normal = true, shipment_switch = true, skippedEnabled = false
        // and check_hub_to_hub = true.
        outWarehouse(orderId, isFromScanner = isFromScanner, inputData = inputData)
    }

    /**
     * Asks the user about a scan that needs confirming. The left button resends it with normal =
     * false and reports 1; the right button cancels it and reports 2.
     */
    private fun showConfirmDialog(
        orderId:String,
        message : String,
        shipmentSwitch: Boolean = true,
        confirmText: String = resources.getString(UpdateR.string.confirm),
        isFromScanner: Boolean = true,
        checkHubToHub: Boolean = true,
        inputData: InputData?
    ){
        HintDialog(_mActivity).apply {
            setListener(object : HintDialog.ButtonClickListener{

                override fun leftClick() {
                    outWarehouse(orderId,
                        false,shipmentSwitch,
                        isFromScanner = isFromScanner,
                        check_hub_to_hub = checkHubToHub,
                        inputData = inputData)
                    sendCheckWrong(orderId, 1)
                }

                override fun rightClick() {
                    cancelArrival(orderId, null, null, null)
                    sendCheckWrong(orderId, 2)
                }
            })
            setButtonMessage(confirmText, resources.getString(UpdateR.string.cancel))
            setMessage(message)
            show()
        }

    }

    /**
     * Shows a message with a single confirm button whose clicks do nothing beyond closing the
     * dialog.
     */
    private fun showErrorHint(orderId: String,message: String) {
        val dialog = HintDialog(_mActivity)
        //重写监听
        dialog.setListener(object : HintDialog.ButtonClickListener{
            override fun leftClick() {
            }
            override fun rightClick() {
            }
        })
        dialog.hintCancelView()
        dialog.setButtonMessage(resources.getString(UpdateR.string.confirm), resources.getString(UpdateR.string.cancel))
        dialog.setMessage(message)
        dialog.show()
    }

    /**
     * Cancels the out-scan of one number, shown under a loading dialog. On code 1 it removes the
     * row at position when one is given and refreshes the list and count. A null number returns at
     * once.
     */
    private fun cancelArrival(pack : String?, needRefre: Boolean?, loadingDialog: LoadingDialog?, position: Int?) {
        pack?:return
        val dialog = LoadingDialog(_mActivity)
        val cancelPackNum = pack
        fun resetPnoIdAndDismiss() {
            pnoId = ""
            dialog.dismiss()
        }
        dialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val response =
                    createService(ParcelService::class.java)
                        .cancelWarehouseScan(
                            cancelPackNum,
                            CancelOutBody(
                                proof_id = if(typeTrans == 1) proofData?.id else null
                            )
                        )
                        .awaitFlashResponse(throwOnUnhandled = true)
                if (dialog.isShowing) {
                    dialog.dismiss()
                }

                if (response?.code == 1) {
                    if(position != null){
                        scanList.removeAt(position)
                    }
                    adapter.updateData(scanList)
                    requireView().findViewById<TextView>(R.id.arrival_number).text = "${scanList.size}"
                    pnoId = ""
                }
            } catch (error: FlashErrorResponse) {
                // Error code 100112 starts a re-login instead of showing a toast, and the fail
                // sound plays in both cases.
                if (error.errorResponse.code != 100112) {
                    Toast.makeText(requireActivity(), error.errorResponse.message, Toast.LENGTH_LONG)
                        .show()
                } else {
                    Login.instance.reLogin()
                }
                MiscUtils.playSound(R.raw.operate_fail)
            } finally {
                // Runs on success and failure alike, so pnoId is always cleared and scanning can
                // resume after any cancel.
                resetPnoIdAndDismiss()
            }
        }
    }


    /**
     * Reports the user's confirm choice for a number together with the proof and next station ids,
     * and shows the server's message when the code is 1.
     */
    private fun sendCheckWrong(orderNum: String, isCheck: Int) {

        lifecycleScope.launchWhenCreated {
            val response =
                createService(DriveService::class.java)
                    .sendCheckWrong(ParcelOutCheckBody(orderNum, proofData?.id, mNextStation?.id, isCheck))
                    .awaitFlashResponse()
            if (response?.code == 1) {
                Toast.makeText(
                        requireActivity(),
                        response.message,
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

    /**
     * Shows a message rendered from HTML with only a confirm button. The title argument is not
     * used.
     */
    internal fun showHintDialog(title:String, message:String?) {
        HintDialog(_mActivity).apply {
            setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                }

                override fun rightClick() {
                }
            })
            hintCancelView()
            hintView.findViewById<TextView>(UpdateR.id.hint_message).text = Html.fromHtml(message)
            setButtonMessage(resources.getString(UpdateR.string.confirm), resources.getString(UpdateR.string.cancel))
            show()
        }
    }

    /**
     * Fetches the line list into lineDataList. With ifShow, a blocking loading dialog is shown and
     * the popup opens on a non-empty result, while an empty one shows a toast.
     */
    private fun loadLineData(ifShow : Boolean){
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        if(ifShow) loading.show()
        lifecycleScope.launchWhenCreated {
            val service = createService(ParcelService::class.java)
            val response = service.getLineData().awaitFlashResponse()
            // The dialog is dismissed before the code is checked, so a failed request never leaves
            // it showing.
            loading.dismiss()
            response?.let { resp ->
                if (resp.code != 1) return@launchWhenCreated
                resp.data?.let { s ->
                    lineDataList.clear()
                    lineDataList.addAll(s)
                    if (ifShow && lineDataList.isNotEmpty()) showLineTypePop()
                    if(ifShow && lineDataList.isEmpty()){
                        Toast.makeText(this@NewOutScanFragment.requireActivity(), R.string.lintDataIsNull, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    /**
     * Searches stations by name. A null or empty query refreshes the cached full list and shows
     * it; any other query only shows its results, leaving the cache unchanged.
     */
    private fun loadNextStation(next: String? = null) {
        lifecycleScope.launchWhenCreated {
            var response =
                createService(ParcelService::class.java)
                    .getNextList(next)
                    .awaitFlashResponse()
            // Any failed response is treated like no response, so the list on screen stays as it
            // was.
            if (response == null || response.code != 1) response = null
            response?.let { data ->
                if (next.isNullOrEmpty() && data.data != null) {
                    nextStations.clear()
                    nextStations.addAll(data.data!!)
                    nextStationAdapter.nextStationChange(nextStations)
                } else if (data.data != null) {
                    nextStationAdapter.nextStationChange(data.data!!)
                }
            }
        }
    }

    //isFromScanner:true來自掃描器
    private fun saveRetryData(
        orderId: String,
        normal: Boolean = true,
        shipment_switch: Boolean = true,
        skippedEnabled: Boolean = false,
        isFromScanner: Boolean,
        checkHubToHub: Boolean = true,
        inputData: InputData?
    ) {
        // Overwrites the saved scan, so only the most recent outWarehouse call can be retried.
        retryData = OutRetryData(
            orderId, normal, shipment_switch,
            skippedEnabled,isFromScanner,
            checkHubToHub,inputData)
    }



    /**
     * Shows the line picker. The first call with no line data loads it with ifShow = true, and
     * loadLineData calls this again once data arrives. The popup is built only once.
     */
    private fun showLineTypePop(nextData : LineDataInfo? = null) {
        if(lineTypePop == null){
            if(lineDataList.isEmpty()){
                loadLineData(true)
                return
            }
            val lineTypeView : View = LayoutInflater.from(getContext()).inflate(R.layout.pop_reimbursement,null)
            lineTypePop = PopupWindow(lineTypeView,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            lineTypePop!!.isOutsideTouchable = true
            lineTypePop!!.setBackgroundDrawable(BitmapDrawable())
            // With nextData the line and its next station are applied directly. The popup is shown
            // and dismissed at once, and the line label is locked.
            if(nextData != null){
                mNextStation = null
                requireView().findViewById<TextView>(R.id.nextText).text = null
                mLineData = nextData
                requireView().findViewById<TextView>(R.id.lineText).text = nextData.name
                // A next station is set only when the line has a next_store_id. The label then
                // reads "code(name)", for example "HUB1(Hub A)".
                if(!nextData.next_store_id.isNullOrEmpty()) mNextStation = StationInfo(nextData.next_store_name, nextData.next_store_id, nextData.next_store_code)
                if(!nextData.next_store_id.isNullOrEmpty()) requireView().findViewById<TextView>(R.id.nextText).text = "${if (nextData.next_store_code.isNullOrEmpty()) "" else nextData.next_store_code}(${nextData.next_store_name})"
                lineTypePop?.showAsDropDown(requireView().findViewById<View>(R.id.lineBg))
                lineTypePop?.dismiss()
                requireView().findViewById<TextView>(R.id.lineText).isEnabled = false
            }else{
                val adapter = LineDataAdapter(lineDataList)
                lineTypeView.findViewById<ListView>(R.id.list_reimburse_category).adapter = adapter
                // Picking a line clears the station, shows the line name and loads that line's
                // stations, which also selects the first one.
                lineTypeView.findViewById<ListView>(R.id.list_reimburse_category).setOnItemClickListener { _, _, index, _ ->
                    mNextStation = null
                    requireView().findViewById<TextView>(R.id.nextText).text = null
                    mLineData = lineDataList[index]
                    requireView().findViewById<TextView>(R.id.lineText).text = lineDataList[index].name
                    loadNextStations(lineDataList[index].id)
                    lineTypePop?.dismiss()
                }
            }
        }

        // Only the picker form is shown here. Once the popup exists, a call with nextData does not
        // reach the branch above, so it has no effect.
        if(nextData == null){
            lineTypePop?.showAsDropDown(requireView().findViewById<View>(R.id.lineBg))
        }
    }
}
