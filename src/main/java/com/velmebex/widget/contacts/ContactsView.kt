/*
 * Uses its own row layout and additionally binds that layout's rightLine view, after the base
 * class has bound and configured the shared views.
 */
package com.velmebex.widget.contacts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.velmebex.common.widget.R

class ContactsView : AdminContactsView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    lateinit var rightLine: View

    override fun fetchLayoutRes(): Int {
        return R.layout.contacts_view_layout
    }

    override fun initViews() {
        super.initViews()
        rightLine = findViewById(R.id.rightLine)

    }
}
