/*
 * Provides a shared base screen for scanning vehicle ids and keeping a list of the vehicles
 * already handled. A scan result is first checked against the adapter's records, and a repeat id
 * only shows a toast. A new id goes to operationCar, which subclasses override with the actual
 * inbound or outbound step. Subclasses then call dataChange to put the returned record at the top
 * of the list. Tapping a record stops scanning and opens CarDetailFragment with the record's id
 * under ARG_CAR_ID.
 */
package com.velmebex.express.car_operate

import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.parcel.data.OperationReturnData
import com.velmebex.express.courier.R

import kotlinx.android.synthetic.main.fragment_base_car_scan.*

open class CarOperateFragment :BaseScanFragment() {

	override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
		super.onViewPrepared(view, savedInstanceState)
		setupRecyclerView()
		initListener()
	}
	companion object {
		const val ARG_CAR_ID = "carId"
	}
	override fun getLayoutRes(): Int {
		return R.layout.fragment_base_car_scan
	}

	// Supplies the manual-input options for the base scan screen: the isNoTh flag set to true and
	// a title asking for a vehicle id.
	override fun getInputParams(): Bundle {
		val b = Bundle()
		b.putBoolean("isNoTh",true)
		b.putString("title",resources.getString(R.string.inputCarId))

		return b
	}
	private fun setupRecyclerView() {
		carOperateRecord.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
		carOperateRecord.adapter = CarOperateAdapter()
		//添加自定义分割线
		carOperateRecord.addItemDecoration(object : RecyclerView.ItemDecoration() {
			override fun getItemOffsets(
				outRect: Rect,
				view: View,
				parent: RecyclerView,
				state: RecyclerView.State
			) {
				super.getItemOffsets(outRect, view, parent, state)
				// Adds a fixed top gap to every row, including the first, so the list separates
				// its items without a divider drawable.
				outRect.top = resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_5).toInt()
			}
		})
	}

	private fun initListener() {
		val carOperateAdapter = carOperateRecord.adapter as? CarOperateAdapter
		carOperateAdapter?.setItemClick(object : CarOperateAdapter.ItemClickListener {
			override fun itemClick(data: OperationReturnData) {
				// Scanning stops before the detail screen is pushed, so the detail screen opens
				// with no scan running.
				toStopScan()
				start(CarDetailFragment().apply {
					arguments = Bundle().apply {
						putString(ARG_CAR_ID,data.id)
					}
				})
			}
		})
	}

	// Exposed for subclasses to call once operationCar succeeds; the record becomes the first row.
	protected fun dataChange(returnData:OperationReturnData){
		val carOperateAdapter = carOperateRecord.adapter as? CarOperateAdapter
		carOperateAdapter?.addOperationRecord(returnData)
	}

	override fun takePhotoResult(str: String, requestCode: Int?) {
	}

	override fun chosePhotoResult(str: String?) {
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}
	// While true, every scan result is dropped before the duplicate check runs.
	var showing = false
	override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
		if (showing) return
		val carOperateAdapter = carOperateRecord.adapter as? CarOperateAdapter
		carOperateAdapter?.apply {
			// The comparison ignores case, so "ab12" and "AB12" count as the same vehicle, and the
			// second scan only shows the already-operated toast.
			if (dataList.any { it.id.equals(orderId, ignoreCase = true) }){
				Toast.makeText(requireActivity(),R.string.alreadyOperation,Toast.LENGTH_SHORT).show()
				return
			}
		}

		// The base operationCar does nothing, so without a subclass override a new id is accepted
		// but no record is added.
		operationCar(orderId,isFromScanner)
	}
	/**
	 * 业务逻辑
	 */
	protected open fun operationCar( carId:String, isFromScanner: Boolean){

	}

}
