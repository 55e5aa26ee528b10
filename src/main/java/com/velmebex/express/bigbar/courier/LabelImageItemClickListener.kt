/*
 * Handles taps in the label order's photo grid. The add item opens the camera behind a permission
 * check with a capped pick count. Any other item opens a full-screen viewer of the fragment's
 * selected photos, started for a result.
 */
package com.velmebex.express.bigbar.courier

import android.content.Intent
import android.view.View
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.BasePickAdapter
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.lzy.imagepicker.ImagePicker

class LabelImageItemClickListener(private val fragment: LabelOrderFragment): BasePickAdapter.ImageItemClickListener{
    override fun onItemClick(view: View, position: Int) {
        // position -1 is the "add photo" item
        if (position == -1) {
            val imagePicker = ImagePicker.getInstance()
            // Keeps the total at three or fewer: with 1 photo already selected, the limit is 2.
            imagePicker.selectLimit = 3 - fragment.mSrcSelectedPhotos.size
            fragment.toTakePhotoWithPermissionCheck(1)
        } else {
            // A null arguments bundle gives null here, which the putExtra below turns into false.
            val isDisplay = fragment.arguments?.getBoolean("isDisplay", false)
            val intent = Intent(fragment._mActivity, ImageDisplayActivity::class.java)
            intent.putExtra("extra_image_items", fragment.mSrcSelectedPhotos)
            intent.putExtra("selected_image_position", position)
            intent.putExtra("extra_from_items", true)
            intent.putExtra("isDisplay", isDisplay ?: false)
            fragment.startActivityForResult(intent, 2)
        }
    }
}
