/*
 * Contact row variant whose layout adds a delete button and a type-weight label. Both are bound in
 * initViews after the shared views are set up. setViewData fills the base text fields and then the
 * label.
 */
package com.velmebex.widget.contacts

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.TextView
import com.velmebex.common.widget.R

class WithDeleteContactsView : AdminContactsView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    lateinit var mContactDelete: ImageView

    lateinit var mTypeWeightView: TextView

    override fun fetchLayoutRes(): Int {
        return R.layout.with_delete_contact
    }

    override fun initViews() {
        super.initViews()

        mContactDelete = findViewById<ImageView>(R.id.btnDelete)
        mTypeWeightView = findViewById<TextView>(R.id.typeWeightView)
    }

    /**
     * Unlike updateViews, district and typeWeight have no defaults. typeWeight is written with no
     * visibility change, so an empty value still leaves the label shown.
     */
    fun setViewData(name: String = "", number: String = "", address: String, district: String, typeWeight: String, addressCode: String? = "") {
        super.updateViews(name, number, address, district, addressCode)
        mTypeWeightView.text = typeWeight
    }
}
