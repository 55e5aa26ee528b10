/*
 * Holds the vehicle operation records shown in a vertical list, newest first, and reports taps on
 * a row back to an optional listener. The owning fragment adds records through addOperationRecord
 * and reads dataList directly to detect repeats. Each row shows the record's id and plate number.
 */
package com.velmebex.express.car_operate

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.OperationReturnData

class CarOperateAdapter : RecyclerView.Adapter<CarOperateAdapter.ViewHolder>() {
	/**
	 * Stays null until setItemClick runs; while it is null, row taps do nothing.
	 */
	var mItemClick: ItemClickListener? =null
	val dataList: ArrayList<OperationReturnData> = arrayListOf()

	interface ItemClickListener{
		fun itemClick(data:OperationReturnData)
	}

	fun addOperationRecord(data: OperationReturnData) {
		// Inserting at index 0 puts the latest record at the top, and the full data-set refresh
		// rebinds every row, so positions shift by one for older records.
		dataList.add(0, data)
		notifyDataSetChanged()
	}

	override fun getItemCount(): Int {
		return dataList.size
	}
	fun setItemClick(click:ItemClickListener){
		mItemClick = click
	}
	override fun onBindViewHolder(holder: ViewHolder, position: Int) {
		holder.mItemView.findViewById<TextView>(R.id.carId)?.let {
			it.text = dataList[position].id
		}

		holder.mItemView.findViewById<TextView>(R.id.carNumber)?.let {
			it.text = dataList[position].plate_number
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
		val view = LayoutInflater.from(parent.context).inflate(R.layout.item_car_operation, parent, false)
		return ViewHolder(view)
	}

	inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
		val mItemView = itemView

		init {
			itemView.setOnClickListener {
				// The position is NO_POSITION while the row is being removed or the layout is not
				// yet updated; reading dataList there would throw an index error.
				if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
				mItemClick?.itemClick(dataList[adapterPosition])
			}
		}
	}
}
