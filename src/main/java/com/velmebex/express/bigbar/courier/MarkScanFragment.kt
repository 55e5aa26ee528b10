/*
 * Lets a courier look up a parcel by scanning or entering its number, pick a mark for it on a
 * separate tag screen, and send that mark to the server. A scan goes through scanResult to
 * getDeliveryTaskId, which loads the delivery data and fills the order field. Tapping the action
 * row opens the tag screen for a result, and onActivityResult stores the chosen mark, remark,
 * photos, reject reason and times in fields. The confirm button calls submitMark, which sends
 * these fields and clears them through resetView on success. The isShowing flag is set by
 * submitMark and read by scanResult, so scans that arrive during a submit are dropped.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.DeliveryTagFragment
import com.velmebex.express.delivery.ImageGridAdapter
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.input.data.InputData
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.AttachmentData
import com.velmebex.express.task.data.DeliveryData
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.view.click.clickWithTrigger
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_transfer_scan.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

open class MarkScanFragment : BaseScanFragment() {

  /**
   * Set to true while a mark request is in flight. scanResult checks it inside a lock on the
   * fragment.
   */
  var isShowing = false

  companion object {
    /**
     * Request code used to start the tag screen. onActivityResult only handles results carrying
     * this code with RESULT_OK.
     */
    const val REQUEST_CODE = 101
    const val CHOOSE_TAG = "chooseTag"
  }

  private var deliveryData: DeliveryData? = null

  private var markText: String? = null

  private var inputRemark: String? = null

  private var photoList: ArrayList<QuickKey>? = null

  /**
   * A value of -1 means no mark has been chosen, and judgeEnable keeps confirm disabled in that
   * case.
   */
  private var markId = -1

  /**
   * Holds a value only when markId is 70. It is null otherwise.
   */
  private var modifyTime: Long? = null

  private var mRejectReason: ConfigItem? = null

  /**
   * callTime and rejectType are only read from the tag result when markId is 2. They are cleared
   * on every tag result and whenever a different order is loaded.
   */
  private var callTime: Long? = null

  private var rejectType: Int? = null

  override fun getLayoutRes(): Int {
    return R.layout.fragment_transfer_scan
  }

  /**
   * A lookup runs only when no submit is pending. Otherwise the scanned number is ignored.
   */
  override fun scanResult(orderId: String, isFromScanner: Boolean, inputData: InputData?) {
    synchronized(this) {
      if (!isShowing) {
        getDeliveryTaskId(orderId, isFromScanner)
      }
    }
  }

  /**
   * Sends the order number shown on screen together with the stored mark fields. Each QuickKey
   * becomes an AttachmentData built from its objectKey. When there are no photos, photos stays
   * null instead of an empty list.
   */
  private fun submitMark() {

    val orderId = tab_orderId.tvMiddle.text.toString()
    val loadingDialog = LoadingDialog(_mActivity)
    loadingDialog.setCancelable(false)
    loadingDialog.show()
    isShowing = true
    var photos: ArrayList<AttachmentData>? = null
    if (!this.photoList.isNullOrEmpty()) {
      photos = ArrayList<AttachmentData>()
      this.photoList!!.forEach {
        photos?.add(AttachmentData(it.objectKey!!))
      }
    }

    // The finally block always dismisses the dialog and clears isShowing, even when an exception
    // other than the two caught ones propagates.
    lifecycleScope.launchWhenCreated {
      try {
        val delivertTaskService =
          Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(DeliverTaskService::class.java)

        val deliverResponse = delivertTaskService.mark(
          orderId,
          MarkRequestBoy(markId, modifyTime, mRejectReason?.id, photos, inputRemark,call_duration = callTime,rejection_mode_category = rejectType)
        )
          .awaitFlashResponse(false, true, true)

        // The form is only cleared on a non-null response, so on failure the entered mark stays on
        // screen and can be sent again.
        if (deliverResponse != null) {
          resetView()
        }
      } catch (th: FlashErrorResponse) {
        // 100112: login expired
        if (th.errorResponse.code == 100112) {
          Login.instance.reLogin()
        } else {
          val message = th.errorResponse.message
          val toast = Toast.makeText(requireActivity(), message, Toast.LENGTH_LONG)
          toast.show()
        }
      } catch (th: IOException) {
        // Network errors show their localized message, or toString when there is none.
        val toast = Toast.makeText(requireActivity(), th.localizedMessage ?: th.toString(), Toast.LENGTH_LONG)
        toast.show()
      } finally {
        loadingDialog.dismiss()
        isShowing = false
      }
    }
  }

  /**
   * Clears the order, the mark and the related views, then disables confirm through judgeEnable.
   * It does not touch callTime or rejectType; its callers clear those.
   */
  private fun resetView() {
    tab_orderId.tvMiddle.text = ""
    tab_action.tvMiddle.text = ""
    modifyTime = null
    mRejectReason = null
    markId = -1
    markText = null
    deliveryData = null
    photoList = null
    inputRemark = null
    changeTime.visibility = View.GONE
    rejectReason.visibility = View.GONE
    remarkGroup.visibility = View.GONE
    photoGroup.visibility = View.GONE
    judgeEnable()
  }

  override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
    super.onViewPrepared(view, savedInstanceState)
    initView()
    initListener()
  }

  private fun initListener() {
    // The tag screen needs loaded delivery data. Without it, only a hint toast is shown.
    tab_action.setOnClickListener {

      if (deliveryData == null) {
        val toast = Toast.makeText(
          requireActivity(),
          R.string.hintPnoText,
          Toast.LENGTH_SHORT
        )
        toast.show()
      } else {
        toStopScan()
        val args = Bundle()
        args.putBoolean(CHOOSE_TAG, true)
        if (this.deliveryData != null) {
          // An empty or null recent_pno is filled from pno before it is passed as task_id.
          if (this.deliveryData!!.recent_pno.isNullOrEmpty()) {
            this.deliveryData!!.recent_pno = this.deliveryData!!.pno
          }
        }
        args.putSerializable("deliveryData", this.deliveryData)
        args.putString("task_id", this.deliveryData!!.recent_pno!!)
        // Opens ShellActivity hosting DeliveryTagFragment with args under "params". The chosen tag
        // comes back through onActivityResult under REQUEST_CODE.
        startActivityForResult( AnkoInternals.createIntent(requireActivity(), ShellActivity::class.java, arrayOf<Pair<String, Any?>>(
          "fragment_class_name" to DeliveryTagFragment::class.java.canonicalName,
          "params" to args)),REQUEST_CODE)
      }
    }


    tv_confrim.clickWithTrigger {

      submitMark()
    }

    (recyclerView.adapter as? ImageGridAdapter)?.setOnItemClickListener(object :
      ImageGridAdapter.OnItemClickListener {
      override fun onItemClick(view: View, position: Int) {
        // The image viewer receives the whole photo list and the tapped position. Taps do nothing
        // when there are no photos.
        if (!photoList.isNullOrEmpty()) {
          Intent(_mActivity, ImageDisplayActivity::class.java).apply {
            putExtra(
              "extra_image_items",
              photoList
            )
            putExtra(
              "selected_image_position",
              position
            )
            putExtra(
              "extra_from_items", true
            )
            putExtra(
              "isDisplay", true
            )
          }.also {
            startActivity(it)
          }
        }
      }
    })
  }

  private fun initView() {
    titleBar.tvTitle.text = resources.getText(R.string.mark_scan)
    tv_confrim.text = resources.getText(R.string.mark_confirm)
    tab_action.tvName.text = resources.getString(R.string.flag)
    tab_action.ivRight.setImageResource(R.drawable.zhang)
    titleBar.back.setOnClickListener {
      _mActivity.finish()
    }
    // Photo thumbnails are laid out five per row.
    val layoutManager = GridLayoutManager(this.context, 5, GridLayoutManager.VERTICAL, false)
    recyclerView.layoutManager = layoutManager
    val recyclerView = recyclerView
    val imageGridAdapter = ImageGridAdapter()
    imageGridAdapter.setIsDisplay(true)
    recyclerView.adapter = imageGridAdapter
  }

  /**
   * Looks up delivery data for orderId. If the number differs from the one shown, all earlier mark
   * state is cleared first. For example, showing A1 and scanning B2 resets the form, while
   * scanning A1 again keeps the chosen mark. There is no catch block, so errors propagate after
   * the dialog is dismissed.
   */
  protected fun getDeliveryTaskId(orderId: String, isFromScanner: Boolean) {
    val loadingDialog = LoadingDialog(_mActivity)
    loadingDialog.setCancelable(false)
    loadingDialog.show()
    lifecycleScope.launchWhenCreated {
      try {

        val parcelService = Retrofit.Builder()
          .client(OKHttpWrapper.getClientInstance())
          .addConverterFactory(GsonConverterFactory.create())
          .baseUrl(fetchCallUrl()).build()
          .create(ParcelService::class.java)

        val deliveryData = parcelService.getDeliveryId(orderId, isFromScanner).awaitFlashResponse()
        deliveryData?.data?.let {
          if (tab_orderId.tvMiddle.text.toString() != orderId) {
            resetView()
            callTime = null
            rejectType = null
          }
          this@MarkScanFragment.deliveryData = it
          tab_orderId.tvMiddle.text = orderId
        }
      } finally {
        loadingDialog.dismiss()
      }
    }
  }

  /**
   * Copies the tag screen's choices into fields and updates the matching views.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {

      // Cleared first so that only a fresh reject result can set them again.
      callTime = null
      rejectType = null

      // 异常代码
      data?.getIntExtra("markId", -1)?.let { markId = it }

      // 获取异常
      data?.getStringExtra("markText")?.let {
        tab_action.tvMiddle.text = it
        markText = it
      }

      // If the extra is missing or not a list, photoList becomes null and the photo group is
      // hidden.
      photoList  = data?.extras?.getSerializable("imageList") as? ArrayList<QuickKey>
      if (photoList != null){
        if (photoList!!.isNotEmpty()){
          photoGroup.visibility =  View.VISIBLE
          val adapter = recyclerView.adapter as? ImageGridAdapter
          adapter?.setImages(photoList)
        }else {
          photoGroup.visibility =  View.GONE
        }
      }else {
        photoGroup.visibility =  View.GONE
      }

      // The remark line is shown only for a non-empty remark, prefixed by the note label.
      inputRemark = data?.getStringExtra("tagRemark")
      if(inputRemark.isNullOrEmpty()) {
        tagRemarkText.visibility = View.GONE
      } else {
        tagRemarkText.visibility = View.VISIBLE
        tagRemarkText.text = getString(R.string.note) + "\n" + inputRemark
      }

      mRejectReason = data?.extras?.getSerializable("rejectReason") as? ConfigItem
      // 70: modify time, 2: reject
      if (markId == 70) {
        // A missing extra gives 0 rather than null, and judgeEnable treats 0 as a chosen time.
        modifyTime = data?.getLongExtra("modifyTime", 0)
      } else {
        modifyTime = null
      }

      rejectReason.visibility = if (markId == 2) View.VISIBLE else View.GONE
      changeTime.visibility = if (markId == 70)  View.VISIBLE else  View.GONE
      if (markId == 2){
        // Missing extras give a callTime of 0 and a rejectType of 1.
        callTime = data?.getLongExtra("callTime", 0)
        rejectType = data?.getIntExtra("rejectType", 1)
      }
      rejectReason.tvMiddle.text = mRejectReason?.text
      // A null modifyTime is formatted as 0. That row is only visible when markId is 70.
      changeTime.tvMiddle.text = DateTimeUtils.getStandardDate(modifyTime?:0)
      // Here confirm depends only on a non-blank order number, not on the mark checks in
      // judgeEnable.
      tv_confrim.isEnabled = !tab_orderId.tvMiddle.text.toString().trim().isEmpty()
    }
  }

  /**
   * Confirm is disabled with no order number, with markId -1, with markId 70 and no modifyTime, or
   * with markId 2 and no reject reason. Because && binds tighter than ||, the last clause groups
   * as (markId == 2 && null == mRejectReason). For example, markId 2 with a null reason gives
   * false.
   */
  private fun judgeEnable(){
    tv_confrim.isEnabled =
      if (tab_orderId.tvMiddle.text.isNullOrEmpty() || markId == -1 || (markId == 70 && null == modifyTime) || markId == 2 && null == mRejectReason
      ) {
        false
      } else {
        true
      }
  }
  override fun onDestroyView() {
    super.onDestroyView()
  }
}
