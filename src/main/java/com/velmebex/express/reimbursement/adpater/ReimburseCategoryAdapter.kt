/*
 * Lists ConfigItem entries as single TextView rows, showing each entry's text. The constructor
 * copies the given list.
 */
package com.velmebex.express.reimbursement.adpater

import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R

class ReimburseCategoryAdapter(data: List<ConfigItem>) : BaseAdapter(){

    var mDataList = ArrayList<ConfigItem>(data)
    override fun getCount() = mDataList.size

    override fun getItem(position: Int): Any = mDataList[position]

    /**
     * The id comes from the item itself, not from its position.
     */
    override fun getItemId(position: Int) = mDataList[position].id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated with the application context and no parent. The cast below needs
        // the layout root to be a TextView.
        val view = convertView ?: View.inflate(ExpressApplication.instance(), R.layout.item_popreim, null)
        (view as TextView).text = mDataList[position].text
        return view
    }

}
