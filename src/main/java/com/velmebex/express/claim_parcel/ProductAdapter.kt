/*
 * RecyclerView adapter that shows products as one-line summaries and forwards edit, delete and row
 * taps to listeners set by the host. updateData replaces the whole list and redraws it. Edit and
 * delete callbacks receive the position captured at bind time, while a row tap looks up the
 * product at the holder's current adapter position.
 */
package com.velmebex.express.claim_parcel

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.claimparcel.Product
import com.velmebex.express.courier.R

class ProductAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Adapter's own copy of the list, changed only by updateData.
     */
    private val items = ArrayList<Product>()
    /**
     * Receives both edit and delete actions; while it is null, those taps do nothing.
     */
    private var  mDeleteOnclickListener:ProductActionListener?=null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_claim_pakg, parent, false)
        return ProductViewHolder(view)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val it = holder.itemView
        val product = items[position]
        //截取字符串
        var  product_brand_cut:String?=null
        // Brands longer than 5 characters become the first 5 plus "...", so "Samsung" shows as
        // "Samsu..."; a null or empty brand is kept as it is.
        if(!product.product_brand.isNullOrEmpty()&&product.product_brand!!.length>5){
            product_brand_cut=product.product_brand!!.substring(0,5)+"..."
        }else{
            product_brand_cut=product.product_brand
        }
        var  product_name_cut:String?=null
        // Names over 10 characters become the first 10 plus "...", so "Bluetooth speaker" shows as
        // "Bluetooth ...".
        if(product.product_name.length>10){
            product_name_cut=product.product_name.substring(0,10)+"..."
        }else{
            product_name_cut=product.product_name
        }


        // Brand, name and "*" quantity are joined with no separator, as in "Samsu...Phone*2"; a
        // null brand drops the brand part.
        if(product_brand_cut!=null)  it.findViewById<TextView>(R.id.tvMessage).text = "$product_brand_cut$product_name_cut*${product.product_num}"
        else  it.findViewById<TextView>(R.id.tvMessage).text = "$product_name_cut*${product.product_num}"
        // Listeners are set again on every bind, so a recycled row reports the position of the
        // item it now shows.
        it.findViewById<ImageView>(R.id.img_edit).setOnClickListener {
            mDeleteOnclickListener?.editOpration(position)
        }

        it.findViewById<ImageView>(R.id.img_delete).setOnClickListener {
            mDeleteOnclickListener?.deleteOpration(position)
        }
    }

    override fun getItemCount() = items.size

    inner class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            itemView.setOnClickListener {
                // NO_POSITION is -1, for example while the row is being removed, and using it as
                // an index would throw.
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                val product = items[adapterPosition]
                mOnItemClickListener?.onItemClick(product, itemView)
            }
        }
    }

    interface OnItemClickListener {
        fun onItemClick(product: Product, view: View?)
    }
    interface ProductActionListener{
        fun editOpration(position:Int)
        fun deleteOpration(position: Int)
    }
    public fun setDeleteOnclickListener(mdeleteOnclickListener:ProductActionListener){
        mDeleteOnclickListener=mdeleteOnclickListener
    }

    private var mOnItemClickListener: OnItemClickListener? = null

    fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
        this.mOnItemClickListener = onItemClickListener
    }

    fun updateData(data: List<Product>) {
        items.clear()
        items.addAll(data)
        // Full refresh without item-level notices, so any change re-binds every visible row.
        notifyDataSetChanged()
    }
}
