/*
 * Shows an already-collected parcel read-only inside a pickup flow and lets the courier start
 * cancelling it. When the view is prepared, the fragment takes the parcel at the "position"
 * argument from the hosting PickupActivity's shared quick-pickup detail. It fetches that parcel's
 * details by parcel number, fills the inherited LabelOrderFragment state and views, and disables
 * the editing controls. The title bar's right button, shown only when "cancelEnable" is true,
 * fetches reject data and opens the cancel screen in a ShellActivity with request code 101. When
 * that screen returns RESULT_OK, the parcel is removed from the shared list, its totals are
 * replaced, the position is reported as the fragment result and the fragment closes.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.bigbar.adapter.SrcPickerAdapter
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.pickup.CancelParcelFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog
import com.lzy.imagepicker.bean.ImageItem
import kotlinx.android.synthetic.main.fragment_label_order_preview.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Reuses the order form state inherited from LabelOrderFragment (weight, item type, material,
 * fees, photo lists), but fills it from the server rather than from user input.
 */
class PreviewLabelOrderFragment : LabelOrderFragment() {
    /**
     * Fetches the reject data for the parcel number shown in packCodeID and opens the cancel
     * screen. Nothing is launched when the response or its data is null, and the dialog is
     * dismissed in finally whether the request succeeds, returns nothing or throws.
     */
    private fun previewCalculatePrice() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.show()
        // Running in lifecycleScope means the coroutine is cancelled when the fragment is
        // destroyed, while the finally block still dismisses the dialog.
        lifecycleScope.launchWhenCreated {
            try {
                val taskService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                taskService.getRejectData(
                    packCodeID.tvMiddle.text.toString().trim()
                ).awaitFlashResponse()?.data?.apply {
                    val args = Bundle()
                    // This is a not-equals test on a nullable value. Category 2 leaves rejectData
                    // out, while 1, or a missing customerInfo or category, puts it in.
                    if (customerInfo?.settlement_category != 2) {
                        args.putSerializable("rejectData", this)
                    }
                    val orderId = packCodeID.tvMiddle.text.toString().trim()
                    args.putString("orderId", orderId)
                    // Request code 101 is the value onActivityResult matches, so the two must
                    // change together.
                    startActivityForResult(
                        Intent(
                            requireActivity(),
                            ShellActivity::class.java
                        ).apply {
                            // ShellActivity is given the fragment to host by its canonical class
                            // name, along with the params bundle.
                            putExtra("fragment_class_name", CancelParcelFragment::class.java.canonicalName)
                            putExtra("params", args)

                        },
                        101
                    )

                }
            } finally {
                loadingDialog.dismiss()
            }


        }
    }

    /**
     * Turns the inherited order form into a read-only view. Touch editing is dropped and pickers
     * are disabled with their arrows made invisible but still taking space. The submit button is
     * removed from the layout.
     */
    private fun previewCleanSelectUI() {
        inputReceiverName.clearFocus()
        inputReceiverName.isFocusableInTouchMode = false
        chooseMaterial.isEnabled = false
        chooseMaterial.ivRight.visibility = View.INVISIBLE
        typeChoose.isEnabled = false
        typeChoose.ivRight.visibility = View.INVISIBLE
        chooseWeight.isEnabled = false
        chooseWeight.ivRight.visibility = View.INVISIBLE
        chooseAddress.isEnabled = false
        inProvince.isEnabled = false
        outProvince.isEnabled = false
        bgAddress.isEnabled = false
        codDisplay.isEnabled = false
        quicklyPickSubmit.visibility = View.GONE
    }

    /**
     * Handles only a successful return from the cancel screen; any other request code or result
     * does nothing beyond super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            val args = Bundle()
            // Passes the same position on so the caller can drop that parcel from its own list;
            // "position" must be in the arguments or the !! throws.
            args.putInt("position", arguments!!.getInt("position"))
            setFragmentResult(Activity.RESULT_OK, args)
            // taskInfo may be absent or of another type. In that case the parcel is still removed,
            // but the totals stay unchanged.
            val taskinfo = data?.getSerializableExtra("taskInfo") as? CancelReturnData
            (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let {
                // Removing shifts later parcels down by one. For example, with three parcels and
                // position 1, the former index 2 becomes index 1.
                it.collected_parcels.removeAt(arguments!!.getInt("position"))
                taskinfo?.let { cancel ->
                    it.deducted_total_amount = cancel.deducted_total_amount
                    it.receivable_amount = cancel.receivable_amount
                    it.deductions_amount = cancel.deductions_amount
                    it.total_weight = cancel.total_weight
                    it.total_amount = cancel.total_amount
                    it.coupon_use_amount = cancel.coupon_use_amount
                    it.vat_cod_poundage_amount = cancel.vat_cod_poundage_amount
                }
            }
            _mActivity.onBackPressed()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        // A missing argument counts as false, which hides the cancel button.
        val enableCancel = arguments!!.getBoolean("cancelEnable", false)
        if (enableCancel) {
            titleBar.tvRight.text = getString(R.string.cancelParcel)
        } else {
            titleBar.tvRight.visibility = View.GONE
        }
        (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let {

            // The position must be a valid index into collected_parcels or the lookup throws. The
            // print button shows only when printed_enabled is exactly true, so null hides it.
            previewChangeParcelPrint(it.collected_parcels[arguments!!.getInt("position")].pno)
            printParcel.visibility = if (it.collected_parcels[arguments!!.getInt("position")].printed_enabled == true) View.VISIBLE else View.GONE
        }
        titleBar.tvRight.setOnClickListener {
                previewCalculatePrice()
        }

        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
        // Locks the form after the listeners are wired, so the inputs stay visible but cannot be
        // changed.
        previewCleanSelectUI()
        isEstimate = false
        (srcRecyclerView.adapter as SrcPickerAdapter).setIsDisplay(true)
        (dstRecyclerView.adapter as DstPickAdapter).setIsDisplay(true)
        freightInsureHint.text = getString(R.string.freightInsure)

    }

    /**
     * Loads the parcel identified by barId and copies its details into the inherited form state
     * and views. Only response code 1 with non-null data fills anything; any other result leaves
     * the form as it was apart from the parcel number.
     */
    private fun previewChangeParcelPrint(barId:String) {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.setCanceledOnTouchOutside(false)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {

            try {
                val parcelService = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                val barParcelDetail = parcelService.getBarParcelData(barId)
                val detailRes = barParcelDetail.awaitFlashResponse()
              // Skips every view update when the synthetic lookup of packCodeID returns null, as
              // it does once the fragment's view is gone.
              if(packCodeID != null){
                  // Shows the requested number first; on success, the server's pno replaces it
                  // further down.
                  packCodeID.tvMiddle.text = barId
                  when (detailRes?.code) {
                      1 -> {
                          detailRes.data?.let { data ->
                              with(data.parcel_basic_info_dto){
                                  mWeightData =
                                      WeightData(
                                          exhibition_weight,
                                          store_height,
                                          store_width,
                                          store_length
                                      )
                                  // The numeric category is widened to Long for ConfigItem, and
                                  // its text label is kept.
                                  mItemType = ConfigItem(article_category.toLong(), article_category_text)
                                  // Material data is replaced only when a category is present;
                                  // otherwise any earlier value stays.
                                  material_category?.let { materialCategory ->
                                      mMaterialData =
                                          MaterialData(
                                              materialCategory,
                                              material_category_text,
                                              "",
                                              material_amount,
                                              0
                                          )
                                  }
                                  inputReceiverName.setText(dst_name)
                                  inProvince.isChecked = same_province
                                  chooseMaterial.tvMiddle.text = material_category_text
                                  mParcelFee = parcel_amount_before
                                  mDiscountFee = coupon_deduction_amount
                                  mCodFee = cod_poundage_amount
                                  mUpCountryAmount = upcountry_amount
                                  isUpCountry = upcountry
                                  bgAddress.tvMiddle.text = dst_postal_code
                                  // An empty postal code is stored as null so it counts as unset,
                                  // while the label still shows the raw value.
                                  mPostal = if(dst_postal_code.isNullOrEmpty()) null else dst_postal_code
                                  // The COD row is only ever made visible here, never hidden. For
                                  // example, cod_enabled with cod_amount 0 leaves the row as the
                                  // layout had it.
                                  if (cod_enabled && cod_amount>0){
                                      codDisplay.visibility = View.VISIBLE
                                  }
                                  mFreightInsureNumber = freight_insure_amount
                              }
                              val mSrcSelectedPhotos = mSrcSelectedPhotos

                              // Appends to the inherited list rather than replacing it. A photo
                              // counts as a sender photo when its URL contains "/SRC-".
                              data.image_list.filter { it.object_url.contains("/SRC-")}.let {
                                  mSrcSelectedPhotos.addAll(
                                      it.map { url->
                                          ImageItem().apply {
                                              path = url.object_url
                                          }
                                      }
                                  )
                              }
                              val mDstSelectionPhotos = mDstSelectionPhotos
                              // Only the "/DST-" photos when there are any, otherwise every photo
                              data.image_list.run {
                                  (if(any { it.object_url.contains("/DST-") }){
                                      filter { it.object_url.contains("/DST-")}
                                  }else{
                                      this
                                  }).let {
                                      mDstSelectionPhotos.addAll(
                                          it.map { url->
                                              ImageItem().apply {
                                                  path = url.object_url
                                              }
                                          }
                                      )
                                  }
                              }


                              // Insured freight hides the checkbox and shows the amount; otherwise
                              // the whole freight insurance row is hidden.
                              with(data.parcel_basic_info_dto){
                                  if(freight_insure_enabled){
                                      freightInsureCheck.visibility = View.GONE
                                      freightInsureNumber.text = ParcelTextFormatter.getMoneyText(freight_insure_amount)
                                      freightInsureNumber.setTextColor(resources.getColor(com.velmebex.express.update.R.color.color_3130))
                                  }else{
                                      freightInsureView.visibility = View.GONE
                                  }
                                  codDisplay.tvMiddle.text = ParcelTextFormatter.getMoneyText(cod_amount)
                                  packCodeID.tvMiddle.text = pno

                                  // The "%s" format only turns the formatted weight and size into
                                  // a string.
                                  chooseWeight.tvMiddle.text = String.format("%s", ParcelTextFormatter.getWeightAndSize(mWeightData))
                                  // mItemType was assigned earlier in this same branch, so the !!
                                  // cannot fail here.
                                  typeChoose.tvMiddle.text = mItemType!!.text
                                  (srcRecyclerView.adapter as SrcPickerAdapter).setImages(mSrcSelectedPhotos)
                                  (dstRecyclerView.adapter as DstPickAdapter).setImages(mDstSelectionPhotos)
                                  // The photo group is hidden only when both lists are empty; a
                                  // single DST photo keeps it visible.
                                  if(mSrcSelectedPhotos.isEmpty() && mDstSelectionPhotos.isEmpty()) groupPhoto.visibility = View.GONE
                                  with(data.parcel_basic_info_dto){
                                      mInsurance = insure_amount
                                      // The insurance panel appears only for an insured parcel
                                      // with a positive declared value, but mInsurance is stored
                                      // either way.
                                      if(insured && insure_declare_value > 0){
                                          _insurance_layout.displayValue(insure_amount, insure_declare_value)
                                          _insurance_layout.visibility = View.VISIBLE
                                      }else{
                                          _insurance_layout.visibility = View.GONE
                                      }

                                      _speed_layout.setSpeedDetail(express_category)

                                  }
                                  // Called last, after the fee, discount, COD, upcountry,
                                  // insurance and freight insurance fields above have been
                                  // assigned.
                                  setPrice()
                              }
                          }

                      }
                  }
              }

            } finally {
                // Dismissing in finally closes the dialog even when the request throws or the
                // coroutine is cancelled.
                loadingDialog.dismiss()
            }
        }
    }

    /**
     * Supplies the preview layout that this fragment's synthetic view references resolve against.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_label_order_preview
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
