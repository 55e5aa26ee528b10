/*
 * Runs the tag-photo-remark screen in a mode that shows both the remark and photo groups and
 * requires a trimmed non-empty remark plus at least one photo before submitting.
 */
package com.velmebex.express.delivery

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import com.velmebex.express.courier.R

/**
 * 同时拍照和填写备注
 */
class RemarkAndPhotoFragment : TagPhotoRemarkFragment() {
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        requireView().findViewById<Group>(R.id.groupRemark).visibility = View.VISIBLE

        requireView().findViewById<Group>(R.id.groupPhoto).visibility = View.VISIBLE
    }

    override fun judgeSubmitEnable() {
        requireView().findViewById<TextView>(R.id.submitConfirm).isEnabled =
                requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim()
                        .isNotEmpty() && photoList.isNotEmpty()
    }

    override fun getSubmitEnable(): Boolean {

        if (requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim().isNotEmpty() && photoList.isNotEmpty()) {
            return true
        }

        // Each missing input gets its own toast, so with both missing two toasts appear.
        if (requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim().isEmpty()) {
            Toast.makeText(requireActivity(), R.string.hint_input_remark, Toast.LENGTH_SHORT).show()
        }

        if (photoList.isEmpty()) {
            Toast.makeText(requireActivity(), R.string.takePhotoHint, Toast.LENGTH_SHORT).show()
        }

        // Not reached when both inputs are present, so the base class only decides incomplete
        // submissions.
        return super.getSubmitEnable()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
