/*
 * Configures the shared tag-photo-remark screen to need both a remark and at least one photo,
 * capped at three. It shows the remark and photo groups and the COD evidence hint, and marks the
 * photo hint with a red asterisk. judgeSubmitEnable keeps the confirm button's enabled state in
 * line with those two conditions. getSubmitEnable checks them again at submit time and shows a
 * toast for whichever is missing.
 */
package com.velmebex.express.delivery

import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import com.velmebex.express.courier.R

class PhotoEvidenceFragment : TagPhotoRemarkFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Set after super.onCreate, so this limit replaces any value assigned during the base
        // class's onCreate.
        maxImages = 3
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        requireView().findViewById<Group>(R.id.groupRemark).visibility = View.VISIBLE

        requireView().findViewById<Group>(R.id.groupPhoto).visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.photoHint).run {

            val spannableString = SpannableStringBuilder("*" + getString(R.string.uploadPhotoEvidence))
            val colorSpan = ForegroundColorSpan(Color.parseColor("#fe0000"))
            // Only index 0, the prepended asterisk, is colored red.
            spannableString.setSpan(colorSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            text = spannableString
        }

        requireView().findViewById<TextView>(R.id.codEvidenceHint).run {
            visibility = View.VISIBLE
        }
    }

    override fun judgeSubmitEnable() {
        // Trim makes a whitespace-only remark count as empty.
        requireView().findViewById<TextView>(R.id.submitConfirm).isEnabled =
                requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim()
                        .isNotEmpty() && photoList.isNotEmpty()
    }

    override fun getSubmitEnable(): Boolean {

        if (requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim().isNotEmpty() && photoList.isNotEmpty()) {
            return true
        }

        if (requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim().isEmpty()) {
            Toast.makeText(requireActivity(), R.string.hint_input_remark, Toast.LENGTH_SHORT).show()
        }

        if (photoList.isEmpty()) {
            Toast.makeText(requireActivity(), R.string.takePhotoHint, Toast.LENGTH_SHORT).show()
        }

        // Reached only when something is missing; with both missing two toasts appear, then the
        // base class decides the result.
        return super.getSubmitEnable()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
