/*
 * Backs a ListView with DeviceData rows and shows only each device's name. The constructor copies
 * the given list into nameList, and later changes go through addNew and clearData, which both call
 * notifyDataSetChanged to refresh the view. Positions double as item IDs, and getView reuses a
 * recycled row when one is passed in.
 */
package com.velmebex.express.bluetooth

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import com.velmebex.express.courier.R

class DeviceListAdapter(listName: List<DeviceData>, context: Context) : BaseAdapter() {
    val nameList: ArrayList<DeviceData> = ArrayList<DeviceData>()
    val mContext: Context

    init {
        this.mContext = context
        nameList.addAll(listName)
    }

    fun addNew(data: DeviceData) {
        nameList.add(data)
        // Drop BLE-only entries whose names end with "-LE"
        val deviceList = nameList.filter { device -> !device.name.endsWith("-LE") }
        // Rebuilds the list from the filtered copy; for example, adding Printer-LE to [A, B]
        // leaves [A, B], and duplicates are kept.
        nameList.clear()
        nameList.addAll(deviceList)
        notifyDataSetChanged()
    }

    fun clearData() {
        nameList.clear()
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return nameList.size
    }

    override fun getItem(position: Int): Any {
        return nameList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    @SuppressLint("InflateParams")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var view = convertView
        if (view == null) {
            view = View.inflate(mContext, R.layout.device_name, null)
        }
        // A recycled row is reused as it is, and only its name text is replaced.
        view!!.findViewById<TextView>(R.id.tv_device_name).text = nameList[position].name
        return view
    }
}
