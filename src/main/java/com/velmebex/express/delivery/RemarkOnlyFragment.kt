/*
 * Runs the tag-photo-remark screen in a remark-only mode: it shows just the remark group and lets
 * submit through once the trimmed remark is non-empty, whatever the photo list holds.
 */
package com.velmebex.express.delivery

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.velmebex.express.courier.R

/**
 * 只需填写备注
 */
class RemarkOnlyFragment : TagPhotoRemarkFragment() {
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        requireView().findViewById<Group>(R.id.groupRemark).visibility = View.VISIBLE
    }

    override fun judgeSubmitEnable() {
        requireView().findViewById<TextView>(R.id.submitConfirm).isEnabled =
                requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim()
                        .isNotEmpty()
    }

    override fun getSubmitEnable(): Boolean {
        if (requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim().isNotEmpty()) {
            return true
        }
        // An empty remark shows no toast here; the result comes entirely from the base class.
        return super.getSubmitEnable()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }

}
