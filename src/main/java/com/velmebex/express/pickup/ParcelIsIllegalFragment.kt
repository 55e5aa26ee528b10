/*
 * Reports a parcel as not allowed for pickup: the screen reuses the tag-photo-remark form,
 * requires one to three photos plus a written reason, and posts them as a pickup cancellation.
 * onCreate caps the photo count before the view is set up, onViewPrepared shows the photo and
 * remark sections, and judgeSubmitEnable gates the submit button. submitTagReason sends the marker
 * id, the task id, the photo object keys and the remark, then closes the host activity with
 * RESULT_OK when the server answers with code 1.
 */
package com.velmebex.express.pickup

import android.app.Activity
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
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.TagPhotoRemarkFragment
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.AttachmentData
import com.velmebex.express.task.data.PickupCancelBody
import com.velmebex.widget.dialog.LoadingDialog
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ParcelIsIllegalFragment : TagPhotoRemarkFragment() {

    override fun getSubmitEnable(): Boolean = photoList.isNotEmpty()

    override fun judgeSubmitEnable() {
        // Both a photo and a remark that is not blank after trimming are needed, so spaces alone
        // keep the button disabled.
        requireView().findViewById<TextView>(R.id.submitConfirm).isEnabled =
                photoList.isNotEmpty() && requireView().findViewById<EditText>(R.id.inputRemark).text.trim().isNotEmpty()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set here, before the view is prepared, so the inherited photo picker is limited to three
        // images from the start.
        maxImages = 3
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)

        requireView().findViewById<TextView>(R.id.titleText).text = getString(R.string.submit_photos)
        val photoHint = getString(R.string.please_take_photo_1_3)
        val uploadPhoto = getString(R.string.uploadPhoto)

        requireView().findViewById<TextView>(R.id.photoHint).run {
            // The red span covers index 0 only, the asterisk. The grey span covers the last
            // photoHint.length characters: for a 40-character text with a 12-character hint, that
            // is 28 to 40.
            val spanString = SpannableStringBuilder("*$uploadPhoto \n\n $photoHint")
            spanString.setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spanString.setSpan(ForegroundColorSpan(Color.parseColor("#999999")), spanString.length - photoHint.length, spanString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            text = spanString
        }


        requireView().findViewById<Group>(R.id.groupPhoto).visibility = View.VISIBLE

        requireView().findViewById<Group>(R.id.groupRemark).visibility = View.VISIBLE
        requireView().findViewById<EditText>(R.id.inputRemark).hint = getString(R.string.please_describe_the_detailed_reason)
    }

    override fun submitTagReason() {
        // A remark that is blank after trimming is sent as null rather than as an empty string.
        val remark = requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim().let {
            if (it.isEmpty()) null else requireView().findViewById<EditText>(R.id.inputRemark).text.toString().trim()
        }
        // The mark id is read as a Long and narrowed to Int, and `!!` throws if the fragment has
        // no arguments.
        val type = arguments!!.getLong("markId").toInt()

        // Photos are sent as null when none were taken. Each photo's objectKey must already be
        // set, or `!!` throws.
        val photos = if (photoList.isEmpty()) null else {
            ArrayList<AttachmentData>().apply {
                photoList.forEach {
                    add(AttachmentData(it.objectKey!!))
                }
            }
        }

        val dialog = LoadingDialog(_mActivity).apply {
            // Not cancelable, so the user cannot leave while the request runs. It is dismissed
            // only after the response returns.
            setCancelable(false)
        }
        dialog.show()
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .pickupCancel(
                            arguments!!.getInt("task_id"),
                            PickupCancelBody(marker_category = type, attachment_forms = photos, remark = remark)
                    ).awaitFlashResponse()
                    .apply {
                        // Runs even when the response is null, so the dialog closes on every
                        // outcome, not just success.
                        dialog.dismiss()
                    }
                    ?.takeIf {
                        // Any other code stops here: the dialog is gone, nothing is shown, and the
                        // screen stays open for another attempt.
                        it.code == 1
                    }?.let {
                        // A non-empty server message is shown in place of the generic success
                        // toast.
                        it.data?.lazada_shopee_cancel_ticket_msg?.takeIf { message ->
                            message.isNotEmpty()
                        }?.let { message ->
                            Toast.makeText(requireActivity(), message, Toast.LENGTH_SHORT).show()
                        } ?: Toast.makeText(requireActivity(), getString(R.string.submitSuccess), Toast.LENGTH_SHORT).show()
                        _mActivity.setResult(Activity.RESULT_OK)
                        _mActivity.finish()
                    }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
