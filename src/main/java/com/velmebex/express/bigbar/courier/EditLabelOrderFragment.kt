/*
 * Edits one existing parcel label: loads its stored details from the server, fills the inherited
 * LabelOrderFragment form, checks and submits the changed values, and can delete the parcel.
 * onViewPrepared starts the load with the parcel number that PickupActivity holds at the
 * "position" argument. getBarData records currentBarId and keeps weightData2 as an unchanged copy
 * of the loaded weight and size. submitOrderId uses weightData2 to refuse any decrease, and uses
 * currentBarId when a dialog leads to deleteParcel. After a successful edit or delete, the parcel
 * list and totals in PickupActivity.mQuickPickupDetail are updated in place before the fragment
 * goes back.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.BaseResponse
import com.velmebex.express.bigbar.adapter.DstPickAdapter
import com.velmebex.express.bigbar.adapter.SrcPickerAdapter
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.pack.getStringReplaceWeight
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.DetailBarData
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.parcel.data.QuickKey
import com.velmebex.express.parcel.data.QuickPickupReturn
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.util.MiscUtils.playSound
import com.velmebex.express.workers.ImageType
import com.velmebex.express.workers.UploadTask
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_label_order_edit.*
import kotlinx.android.synthetic.main.weight_change_dialog.view.*
import org.jetbrains.anko.alert
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 云大件 标签编辑
 */
class EditLabelOrderFragment : LabelOrderFragment() {
    /**
     * Bar id of the loaded parcel. It is set once the load request returns, even if the response
     * has no data, and it is read with !! when a dialog triggers deleteParcel.
     */
    private var currentBarId: String? = null
    /**
     * Loaded weight and size, kept apart from the editable mWeightData. It is the baseline that
     * submitOrderId compares against, and it is restored into the form when a decrease is
     * rejected.
     */
    private var weightData2: WeightData? = null

    //超重超签弹窗
    fun hintWeightDialog(titles: String? = null, punishmentHint: String? = null) {
        // Plays the failure sound, then shows a custom dialog. alertDialog is declared before it
        // is assigned so the click listeners can reach the dialog that show() returns. Both
        // buttons only dismiss it.
        playSound(R.raw.operate_fail)
        var alertDialog: DialogInterface? = null
        alertDialog = _mActivity.alert {
            val dialHintView = LayoutInflater.from(context).inflate(R.layout.weight_change_dialog, null)
            dialHintView.operateHint.text = titles
            // A null punishment hint becomes empty text. The 101854 path passes only a title.
            dialHintView.punishmentHint.text =
                punishmentHint ?: ""
            dialHintView.closeDialog
                .setOnClickListener { alertDialog?.dismiss() }
            dialHintView.confirm
                .setOnClickListener { alertDialog?.dismiss() }
            customView = dialHintView
        }.show()
    }


    /**
     * Builds a new Retrofit service for the request and shows a loading dialog that a tap outside
     * can't close. The finally block closes the dialog whether the request returns or throws.
     */
    private fun getBarData(barId: String) {
        val dialog = LoadingDialog(_mActivity).apply { setCanceledOnTouchOutside(false) }
        dialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                val response = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getBarParcelData(barId)
                    .awaitFlashResponse<ResponseData<DetailBarData>>()

                this@EditLabelOrderFragment.currentBarId = barId
                // With a null response or null data, no form field changes, but currentBarId has
                // already been set above.
                response?.data?.let {
                    packCodeID.tvMiddle.text = barId
                    it.parcel_basic_info_dto.let { dto ->
                        mWeightData = WeightData(
                            weight = dto.exhibition_weight,
                            height = dto.store_height,
                            width = dto.store_width,
                            length = dto.store_length
                        )
                        // A second instance built from the same dto values, so edits made to
                        // mWeightData's object never reach the baseline.
                        weightData2 = WeightData(
                            weight = dto.exhibition_weight,
                            height = dto.store_height,
                            width = dto.store_width,
                            length = dto.store_length
                        )

                        // 物品类别
                        mItemType = ConfigItem(
                            id = dto.article_category.toLong(),
                            text = dto.article_category_text
                        )
                        // 材料类型
                        dto.material_category?.let { type ->
                            mMaterialData =
                                MaterialData(
                                    type,
                                    dto.material_category_text,
                                    "",
                                    dto.material_amount,
                                    0
                                )
                        }

                        // 运费保价
                        freightInsureCheck.isChecked = dto.freight_insure_enabled
                        // An insured freight amount of zero or below leaves the field empty
                        // instead of showing a formatted zero.
                        freightInsureNumber.text =
                            if (dto.freight_insure_amount > 0) ParcelTextFormatter.getMoneyText(dto.freight_insure_amount) else ""
                        // 是否同省退货
                        inProvince.isChecked = dto.same_province
                        // 收件人姓名
                        inputReceiverName.setText(dto.dst_name)
                        // 邮编
                        mPostal = dto.dst_postal_code
                        // The postal code is stored in mPostal and also shown on the address row.
                        // _speed_layout gets the stored copy below.
                        bgAddress.tvMiddle.text = dto.dst_postal_code
                        // 预览图片
                        mSrcSelectedPhotos.addAll(
                            it.image_list.filter { date -> date.object_url.contains("/SRC-") }.map { img ->
                                QuickKey().apply { path = img.object_url;objectKey = img.object_key }
                            })
                        // If any image URL contains "/DST-", only those images are used. Otherwise
                        // every image is used. For example, a list with just ".../SRC-a" and
                        // ".../SRC-b" puts both into the source photos and the destination photos.
                        // addAll appends to whatever both lists already hold.
                        mDstSelectionPhotos.addAll(
                            if (it.image_list.any { date -> date.object_url.contains("/DST-") }) {
                                it.image_list.filter { img -> img.object_url.contains("/DST-") }
                            } else {
                                it.image_list
                            }.map { img ->
                                QuickKey().apply { path = img.object_url;objectKey = img.object_key }
                            })

                        // Goes back into the same dto to fill the remaining fields and the
                        // adapters.
                        it.parcel_basic_info_dto.let { data ->
                            // 材料类型
                            chooseMaterial.tvMiddle.text =
                                data.material_category_text
                            //取件费用
                            mParcelFee = data.parcel_amount_before
                            mCodFee = data.cod_poundage_amount
                            mFreightInsureNumber = data.freight_insure_amount
                            // When cod_amount is zero or below, codDisplay and mCodNumber keep
                            // their earlier values.
                            if (data.cod_amount > 0) {
                                // Shown in the same money format as the other amounts.
                                // mCodNumber keeps the raw value.
                                codDisplay.tvMiddle.text = ParcelTextFormatter.getMoneyText(data.cod_amount)
                                mCodNumber = data.cod_amount
                            }

                            packCodeID.tvMiddle.text = data.pno
                            chooseWeight.tvMiddle.text =
                                ParcelTextFormatter.getWeightAndSize(mWeightData)
                            // mItemType was assigned from the same dto just above, so the !! holds
                            // here.
                            typeChoose.tvMiddle.text = mItemType!!.text
                            // Submitting becomes possible only after a successful load has filled
                            // the form.
                            quicklyPickSubmit.isEnabled = true

                            (srcRecyclerView.adapter as SrcPickerAdapter)
                                .setImages(mSrcSelectedPhotos)
                            (dstRecyclerView.adapter as DstPickAdapter)
                                .setImages(mDstSelectionPhotos)

                            mInsurance = data.insure_amount
                            // The fifth argument tells the layout whether the parcel already
                            // carries insurance, e.g. insure_amount 0 gives false.
                            _insurance_layout
                                .setParam(
                                    data.insure_amount,
                                    data.insure_declare_value,
                                    customerInfo?.insure_rate,
                                    customerInfo?.insure_category,
                                    data.insure_amount != 0,
                                    true
                                )
                            // The speed option's state comes from the stored postal code, the user
                            // profile flag and the loaded express category.
                            _speed_layout.setSpeedIsEnable(
                                postCode = mPostal,
                                langPR24 = mUserProfile?.speed_enabled,
                                check = data.express_category
                            )
                            // Called after every field above is assigned, so the price is computed
                            // from the loaded values.
                            setPrice()
                        }
                    }
                }
            } finally {
                dialog.dismiss()
            }
        }

    }

    /**
     * The load starts only when the host is PickupActivity with a non-null mQuickPickupDetail.
     * "position" must index into collected_parcels, or the lookup throws.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        (_mActivity as? PickupActivity)?.let {
            it.mQuickPickupDetail?.let { pickupDetail ->
                getBarData(pickupDetail.collected_parcels[arguments!!.getInt("position")].pno)
            }
        }
        // The back arrow goes through the activity's own back handling.
        titleBar.back.setOnClickListener { _mActivity.onBackPressed() }

        // 返回结果
        setFragmentResult(Activity.RESULT_OK, Bundle())
    }


    /**
     * Runs the overweight status check. Status 2 asks for confirmation and resubmits with
     * skipping_tips [2]. Status 3 offers to revoke the parcel. Any other status resubmits at once
     * through getSameParams. The message text comes from getStringReplaceWeight with the status
     * and the min and max weights.
     */
    override fun dealWithOverweight(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        val content = getStringReplaceWeight(mIsOverWeightStatus, mMinWeight, mMaxWeight)
        when (mIsOverWeightStatus) {
            2 -> {
                requireActivity().alert {
                    message = content
                    positiveButton(getString(R.string.yes)) {
                        // The loading dialog is shown again because the resubmission that follows
                        // runs behind it.
                        loadingDialog.show()
                        quickBody.skipping_tips = listOf(2)
                        getSameParams(loadingDialog, quickBody)
                    }
                    negativeButton(getString(R.string.no)) {
                        // Declining only re-enables the submit button. The body is not sent.
                        quicklyPickSubmit.isEnabled = true
                    }
                }.show()

            }
            3 -> {
                requireActivity().alert {
                    message = content
                    positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                        // Confirming opens a second prompt. Its left button deletes the parcel by
                        // currentBarId, and its right button does nothing.
                        val hintDialog =
                            HintDialog(_mActivity).apply {
                                setMessage(getString(R.string.revoke_tips))
                                setListener(object : HintDialog.ButtonClickListener {
                                    override fun leftClick() {
                                        deleteParcel(this@EditLabelOrderFragment.currentBarId!!)
                                    }

                                    override fun rightClick() {}
                                })
                            }
                        hintDialog.show()
                        // Re-enabled right after the revoke prompt opens, without waiting for the
                        // user's choice.
                        quicklyPickSubmit.isEnabled = true
                    }
                    negativeButton(getString(com.velmebex.express.update.R.string.cancel))
                    {
                        quicklyPickSubmit.isEnabled = true
                    }
                }.show()
            }
            else -> {
                // No confirmation is needed for other statuses, so the body is sent with its
                // skipping_tips unchanged.
                loadingDialog.show()
                getSameParams(loadingDialog, quickBody)

            }
        }

    }


    /**
     * Validates the edited values, sends the modify request, and on success updates the activity's
     * parcel list and queues the photo upload. Rejections made here or by the server arrive as
     * FlashErrorResponse and are sorted by code in the catch block.
     */
    override fun submitOrderId(loadingDialog: LoadingDialog, quickBody: QuickBody) {
        /* 非信用商户，物品类别为 10、11 时长宽高之和不能小于 4 */
        if (customerInfo?.trusted_enabled == false) {
            // Only customers whose trusted_enabled is exactly false get this check. A null flag
            // skips it. With item type 10 or 11, height 1 + width 1 + length 1 = 3 fails with a
            // toast, while 2 + 1 + 1 = 4 passes.
            if (mItemType?.id?.toInt() == 10 || mItemType?.id?.toInt() == 11) {
                // A missing mWeightData ends submission silently. Like the size failure below, it
                // returns before the coroutine starts, so the finally block that dismisses
                // loadingDialog and calls judgeSubmit(false) does not run.
                mWeightData ?: return
                val volume = mWeightData!!.height!! + mWeightData!!.width!! +
                        mWeightData!!.length!!
                if (volume < 4) {
                    Toast.makeText(
                        context,
                        context?.getString(R.string.type_fruit_size_limit).toString(),
                        Toast.LENGTH_SHORT
                    ).apply { show() }
                    return
                }
            }
        }
        /* 一单多票标识 */
        val ticketId = arguments?.getInt("ticketId", 0)
        // A missing or zero ticketId is sent as null.
        quickBody.ticket_pickup_id = if (ticketId == 0 || ticketId == null) null else ticketId
        lifecycleScope.launchWhenCreated {
            try {
                // Refuses any decrease against the loaded baseline before contacting the server.
                // For example, baseline weight 5 and new weight 4 throws code 101852, or 101854
                // when the user's store_category is 6. The throw lands in the same catch as server
                // errors.
                weightData2?.let {
                    if ((quickBody.weight!! < it.weight) ||
                        ParcelTextFormatter.getSize(quickBody) < ParcelTextFormatter.getSize(it)){
                        throw FlashErrorResponse(BaseResponse().apply {
                            code = if (UserDataServiceFileImpl.getInstance().userInfo?.store_category == 6) 101854 else 101852
                        })
                    }
                }


                // throwOnUnhandled makes unhandled server codes throw. The TypeToken names
                // ResponseData<OverWeightData?>, the shape the 101855 and 101856 branches cast the
                // error to.
                Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .modifyParcel(quickBody)
                    .awaitFlashResponse<ResponseData<QuickPickupReturn>>(
                        throwOnUnhandled = true,
                        type = object : TypeToken<ResponseData<OverWeightData?>>() {}.type
                    )?.data?.let { data ->

                        (_mActivity as? PickupActivity)?.mQuickPickupDetail?.let {
                            // Removing at the index and then adding at the same index swaps in the
                            // updated parcel without changing the list order.
                            it.collected_parcels.removeAt(arguments!!.getInt("position"))
                            it.collected_parcels.add(arguments!!.getInt("position"), data.parcel_info)
                            it.total_amount = data.total_amount
                            it.deducted_total_amount = data.deducted_total_amount
                            it.receivable_amount = data.receivable_amount
                            it.deductions_amount = data.deductions_amount
                            it.total_weight = data.total_weight
                            it.coupon_use_amount = data.coupon_use_amount
                            it.vat_cod_poundage_amount = data.vat_cod_poundage_amount
                        }

                        // Destination photos are added first with flag false, then source photos
                        // with flag true. The object key of each photo that has one is collected
                        // for the task.
                        val imageTypes = ArrayList<ImageType>()
                        val pastListDirPath = ArrayList<String>()
                        for (item in mDstSelectionPhotos) {
                            imageTypes.add(ImageType(item.path, false))
                            (item as? QuickKey)?.objectKey?.let { pastListDirPath.add(it) }
                        }
                        for (item in mSrcSelectedPhotos) {
                            imageTypes.add(ImageType(item.path, true))
                            (item as? QuickKey)?.objectKey?.let { pastListDirPath.add(it) }
                        }
                        // The bar code serves as both the unique work name and the task info, so
                        // repeated edits of one parcel share a work name.
                        val task = UploadTask.Builder()
                            .setImages(*imageTypes.toTypedArray())
                            .setPastObjectKey(*pastListDirPath.toTypedArray())
                            .setWorkUniqueName(quickBody.parcel_bar_code)
                            .setTaskInfo(quickBody.parcel_bar_code, quickBody.parcel_bar_code.toString())
                            .build()
                        // The task is queued with the application context, and then the fragment
                        // leaves through back handling.
                        task.enqueue(_mActivity.applicationContext)
                        _mActivity.onBackPressed()
                    }
            } catch (e: FlashErrorResponse) {
                // The branches cover the two local-or-server weight decrease codes, two server
                // prompts that carry OverWeightData, and a toast for anything else.
                val with = e.errorResponse
                when {
                    with.code == 101854 -> {
                        // Shows the title only, with no punishment line. The weight display and
                        // mWeightData are then put back to the baseline so the user can enter the
                        // value again.
                        hintWeightDialog(getString(R.string.fh_limit_change_weight_to_small))
                        //返回继续输入
                        chooseWeight.tvMiddle.text =
                            ParcelTextFormatter.getWeightAndSize(weightData2)
                        // A fresh copy, so later edits to mWeightData leave weightData2 unchanged.
                        mWeightData = weightData2!!.let {
                            WeightData(
                                weight = it.weight,
                                height = weightData2?.height,
                                width = weightData2?.width,
                                length = weightData2?.length
                            )
                        }
                    }
                    with.code == 101852 -> {
                        // Same restore as 101854, but the dialog also shows the punishment
                        // warning.
                        hintWeightDialog(
                            getString(R.string.self_limit_change_weight_to_small),
                            getString(R.string.is_not_accuracy_will_be_punished)
                        )
                        //返回继续输入
                        chooseWeight.tvMiddle.text =
                            ParcelTextFormatter.getWeightAndSize(weightData2)
                        mWeightData = weightData2!!.let {
                            WeightData(
                                weight = it.weight,
                                height = weightData2?.height,
                                width = weightData2?.width,
                                length = weightData2?.length
                            )
                        }
                    }
                    // Confirming resubmits with the exception code from the response data as the
                    // only skipped tip. If that code is null, the !! throws inside the click
                    // handler.
                    with.code == 101855 -> {
                        with as ResponseData<OverWeightData?>
                        requireActivity().alert {
                            message = with.message
                            positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                                quickBody.skipping_tips = listOf(with.data?.exception_info?.code!!)
                                getSameParams(loadingDialog, quickBody)
                            }
                            negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {}
                        }.show()
                    }
                    // Confirming deletes the parcel that was loaded. Declining does nothing.
                    with.code == 101856 -> {
                        with as ResponseData<OverWeightData?>
                        requireActivity().alert {
                            message = with.message
                            positiveButton(getString(R.string.yes)) {
                                deleteParcel(this@EditLabelOrderFragment.currentBarId!!)
                            }
                            negativeButton(getString(R.string.no)) {}
                        }.show()
                    }
                    else -> {
                        // Any other code shows the server message as a long toast.
                        Toast.makeText(requireActivity(), with.message, Toast.LENGTH_LONG).show()
                    }
                }

            } finally {
                // Runs after success, after any handled error, and after an uncaught throw. It
                // closes the loading dialog and calls judgeSubmit(false).
                loadingDialog.dismiss()
                judgeSubmit(false)
            }
        }
    }

    // 删除标签单
    fun deleteParcel(pno: String) {
        val dialog = LoadingDialog(_mActivity).apply { setCanceledOnTouchOutside(false) }
        dialog.show()
        lifecycleScope.launchWhenCreated {
            val result = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
                .deleteParcel(pno)
                .awaitFlashResponse<ResponseData<QuickPickupReturn>>()
            dialog.dismiss()
            // Any other code, or null data, closes the dialog and leaves the list and the screen
            // unchanged.
            if (result != null && result.code == 1) {
                result.data?.let {
                    Toast.makeText(requireActivity(), R.string.deleteSuccess, Toast.LENGTH_SHORT)
                        .show()
                    (_mActivity as PickupActivity).mQuickPickupDetail?.let { deatail ->
                        deatail.collected_parcels.removeAll(
                            deatail.collected_parcels.filter { it.pno == currentBarId})
                        deatail.deductions_amount = it.deductions_amount
                        deatail.deducted_total_amount = it.deducted_total_amount
                        deatail.receivable_amount = it.receivable_amount
                        deatail.total_amount = it.total_amount
                        deatail.total_weight = it.total_weight
                        deatail.coupon_use_amount = it.coupon_use_amount
                        deatail.vat_cod_poundage_amount = it.vat_cod_poundage_amount

                        // 返回结果
                        setFragmentResult(Activity.RESULT_OK, Bundle())
                        // 点击返回
                        titleBar.back.performClick()
                    }
                }
            }
        }

    }

    /**
     * The edit screen uses its own layout, whose views the synthetic imports bind.
     */
    override fun getLayoutRes(): Int {
        return R.layout.fragment_label_order_edit
    }

    /**
     * Only delegates to the base class. No extra cleanup happens here.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }


}
