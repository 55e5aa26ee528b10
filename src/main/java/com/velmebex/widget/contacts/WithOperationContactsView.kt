/*
 * Contact row variant for managing addresses. Its layout adds edit and delete actions, two
 * default-address check boxes, a choose area, an operate area and two divider lines. Each is bound
 * in initViews after the base class has configured the shared views. All are public fields, and
 * this class sets no listeners or state on them.
 */
package com.velmebex.widget.contacts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import com.velmebex.common.widget.R

class WithOperationContactsView : AdminContactsView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    lateinit var mContactEdit: TextView

    lateinit var mContactDelete: TextView

    lateinit var mDefaultReceiverAddress: CheckBox

    lateinit var mDefaultDeliverAddress: CheckBox

    lateinit var mChooseView: View

    lateinit var mOperateView: View

    lateinit var mLine1: View

    lateinit var mLine2: View

    override fun fetchLayoutRes(): Int {
        return R.layout.with_operation_contacts_view_layout
    }

    /**
     * Runs from the base constructor, so these lateinit fields are ready once construction
     * returns.
     */
    override fun initViews() {
        super.initViews()

        mContactEdit = findViewById(R.id.editAddress)
        mContactDelete = findViewById(R.id.deleteAddress)
        mDefaultReceiverAddress = findViewById(R.id.defaultReceiverAddress)
        mDefaultDeliverAddress = findViewById(R.id.defaultDeliverAddress)
        mChooseView = findViewById(R.id.llChoose)
        mOperateView = findViewById(R.id.llOperate)
        mLine1 = findViewById(R.id.line)
        mLine2 = findViewById(R.id.line1)
    }

}
