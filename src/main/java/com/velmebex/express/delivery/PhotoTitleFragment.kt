/*
 * Runs the tag-photo-remark screen in a photos-only mode: it shows the photo group and rewrites a
 * slash-separated title so the line breaks after its first part.
 */
package com.velmebex.express.delivery

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.velmebex.express.courier.R

class PhotoTitleFragment : TagPhotoRemarkFragment() {

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        requireView().findViewById<Group>(R.id.groupPhoto).visibility = View.VISIBLE

        // Break the title after its first "/" part
        val sbStringTitle = StringBuilder()
        // For "A/B" the text becomes "A/\nB"; separators after the first are not re-added, so
        // "A/B/C" gives "A/\nBC". A title with no "/" leaves the title view as it was.
        val titleParts = arguments?.getString("title")?.split("/")
        if (titleParts != null && titleParts.size > 1) {
            titleParts.forEachIndexed { index, s ->
                sbStringTitle.append(s).append(if (index == 0) "/\n" else "")
            }

            requireView().findViewById<TextView>(R.id.titleText).run {
                text = sbStringTitle.toString()
            }
        }
    }

    override fun judgeSubmitEnable() {
        // Submit is enabled, and accepted, as soon as photoList holds one photo; otherwise the
        // base class decides.
        requireView().findViewById<TextView>(R.id.submitConfirm).isEnabled = photoList.isNotEmpty()
    }

    override fun getSubmitEnable(): Boolean {

        if (photoList.isNotEmpty()) {
            return true
        }

        return super.getSubmitEnable()
    }

    override fun onDestroyView() {
        super.onDestroyView()

    }
}
