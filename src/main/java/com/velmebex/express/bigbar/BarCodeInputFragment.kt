/*
 * Collects a typed bar ID and hands it back to the hosting activity as a result. Once the view is
 * ready, tapping the title bar finishes the activity with no result. The confirm button rejects
 * blank input with a toast, or else sets RESULT_OK with the trimmed text under EXTRA_BAR_ID and
 * finishes. The soft keyboard opens on the input field.
 */
package com.velmebex.express.bigbar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar

class BarCodeInputFragment : LoggingFragment() {

    companion object {
        /**
         * Intent extra key under which the trimmed bar ID is returned to the caller.
         */
        const val EXTRA_BAR_ID = "bar_id"
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_bar_code_input
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(ViewIds.titleBar).setOnClickListener {
            hideSoftInput()
            _mActivity.finish()
        }
        requireView().findViewById<TextView>(ViewIds.confirmInput).setOnClickListener {
            val message = requireView().findViewById<EditText>(ViewIds.inputBarId).text.toString().trim()
            if (message.isEmpty()) {
                val toast = Toast.makeText(requireActivity(), R.string.inputFlagId, Toast.LENGTH_SHORT)
                toast.show()
                // Blank or whitespace-only input leaves the screen open and sets no result.
                return@setOnClickListener
            }
            hideSoftInput()
            _mActivity.setResult(Activity.RESULT_OK, Intent().apply {
                putExtra(EXTRA_BAR_ID, requireView().findViewById<EditText>(ViewIds.inputBarId).text.toString().trim())
            })
            _mActivity.finish()

        }
        showSoftInput(requireView().findViewById(ViewIds.inputBarId))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
