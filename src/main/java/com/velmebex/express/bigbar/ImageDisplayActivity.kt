/*
 * Shows the picked images full screen in a pager of zoomable pages, and lets the user delete the
 * current image after confirming in a dialog. The delete button is hidden when the launching
 * intent sets the display flag. onCreate swaps the inherited adapter for a ZoomImagePagerAdapter
 * over the same image list. Confirming a delete removes the item at the current position and
 * refreshes the adapter and counter, or leaves the screen once no images remain.
 */
package com.velmebex.express.bigbar

import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.velmebex.express.courier.R as AppResourceIds
import com.lzy.imagepicker.ui.ImagePreviewDelActivity

class ImageDisplayActivity : ImagePreviewDelActivity() {

    companion object {
        const val KEY_IS_DISPLAY = "isDisplay"
    }

    /**
     * 显示一个确认删除的dialog
     */
    private fun showDeleteDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(getText(AppResourceIds.string.hint).toString())
        builder.setMessage(getString(AppResourceIds.string.hintDelete).toString())
        builder.setNegativeButton(getString(AppResourceIds.string.cancel).toString(), null)
        builder.setPositiveButton(getString(AppResourceIds.string.confirm).toString()) { dialog, which ->
            dialog.dismiss()

            mImageItems.removeAt(mCurrentPosition) //删除数据

            // Deleting the only image leaves nothing to page through, so the screen closes instead
            // of refreshing the adapter.
            if (mImageItems.size > 0) {
                mAdapter.setData(mImageItems)
                mAdapter.notifyDataSetChanged()
                // Example: deleting position 2 of 5 images passes 3 and 4 to the counter, because
                // the position is zero-based.
                mTitleCount.text = getString(
                    AppResourceIds.string.ip_preview_image_count,
                    mCurrentPosition + 1,
                    mImageItems.size
                )
            } else {
                onBackPressed()
            }
        }
        builder.show()
    }

    override fun onClick(v: View?) {
        if (v?.id == AppResourceIds.id.btn_del) {
            showDeleteDialog()
        } else if (v?.id == AppResourceIds.id.btn_back) {
            onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mAdapter = ZoomImagePagerAdapter(this, mImageItems)
        mViewPager.adapter = mAdapter
        // The jump is posted to the pager's message queue, so it runs after this call returns and
        // the new adapter is in place.
        mViewPager.post(Runnable { mViewPager.setCurrentItem(mCurrentPosition, true) })
    }

    override fun onResume() {
        super.onResume()
        // The !! throws when the intent has no extras at all. A missing key alone defaults to
        // false, which leaves delete visible.
        val isDisplay = intent.extras!!.getBoolean(KEY_IS_DISPLAY, false)
        topBar.findViewById<View>(AppResourceIds.id.btn_del).visibility = if (isDisplay) View.GONE else View.VISIBLE
    }
}
