/*
 * Lists address search results as two-line rows: district, city and province on the first line and
 * the postal code on the second. Each occurrence of the search key is wrapped in red font markup
 * and rendered through Html.fromHtml. updateAdapter sets the results and the key together, so
 * highlighting uses the key given with that list. A tap passes the row's AddressTableItem to the
 * registered listener.
 */
package com.velmebex.express.address.adapter

import android.text.Html
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.configuration.data.AddressTableItem

class AddressSearchAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private val addressItems: ArrayList<AddressTableItem> = arrayListOf()
  private var addressItemClickListener: OnSearchItemClickListener? = null
  private var searchKey: String? = null //记录输入的key

  inner class SearchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Both ids come from the platform two-line list item inflated in onCreateViewHolder.
     */
    var line1TextView: TextView = itemView.findViewById(android.R.id.text1)
    var line2TextView: TextView = itemView.findViewById(android.R.id.text2)

    init {
      itemView.setOnClickListener {
        val adapterPosition = adapterPosition
        // A negative position (NO_POSITION) means the row is no longer bound, so the tap is
        // dropped.
        if (adapterPosition >= 0) {
          addressItemClickListener?.onItemClick(addressItems[adapterPosition])
        }
      }
    }
  }

  override fun getItemCount(): Int {
    return addressItems.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Example: district Haidian, city Beijing, province Beijing with the key "Hai " gives "<font
    // color='red'>Hai</font>dian Beijing Beijing". String.replace wraps every case-sensitive match
    // of the trimmed key.
    var line1 = "${addressItems[position].district_name} ${addressItems[position].city_name}" +
            " ${addressItems[position].province_name}"
    if (!searchKey.isNullOrEmpty()) {
      line1 = line1.replace(searchKey!!.trim(), "<font color='red'>${searchKey!!.trim()}</font>")
    }
    if (holder is SearchViewHolder) {
      holder.line1TextView.text = Html.fromHtml(line1)
    }
    var line2 = addressItems[position].postal_code
    if (!TextUtils.isEmpty(searchKey)) {
      // Here the trimmed key is matched and the trimmed key is inserted.
      line2 = line2.replace(searchKey!!.trim(), "<font color='red'>${searchKey!!.trim()}</font>")
    }
    if (holder is SearchViewHolder) {
      holder.line2TextView.text = Html.fromHtml(line2)
    }

  }


  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    val itemView = LayoutInflater.from(parent.context)
            .inflate(android.R.layout.simple_list_item_2, parent, false)
    return SearchViewHolder(itemView)
  }

  fun setOnItemClickListener(onItemClickListener: OnSearchItemClickListener) {
    addressItemClickListener = onItemClickListener
  }

  @Synchronized
  fun updateAdapter(addressList: List<AddressTableItem>, searchKey: String) {
    this.searchKey = searchKey
    addressItems.clear()
    addressItems.addAll(addressList)
    notifyDataSetChanged()
  }

  interface OnSearchItemClickListener {
    fun onItemClick(address: AddressTableItem)
  }
}
