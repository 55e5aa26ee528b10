/*
 * Shows a static guide layout anchored to the top of the window. It binds no data and has no
 * dismiss callback; tapping the root view or outside it closes it.
 */
package com.velmebex.express.main.task.reorder

import android.os.Bundle
import android.view.Gravity
import android.view.View

import com.velmebex.express.courier.R
import com.velmebex.widget.dialog.BaseDialogFragment

class ReorderMenuGuideDialog : BaseDialogFragment() {

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        view?.setOnClickListener { dismiss() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutRes(): Int = R.layout.fragment_task_reorder_menu_guide

    override fun isCanceledOnTouchOutside(): Boolean = true

    override fun getGravity(): Int = Gravity.TOP
}
