package com.velmebex.express.bigbar.courier

import android.content.Intent
import android.graphics.Rect
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CheckBox
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.fragment.BaseFragment
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.bigbar.adapter.ImageGridAdapter
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.freight.InsuranceLayout
import com.velmebex.express.insurance.SpeedLayout
import com.velmebex.express.parcel.data.QuickBody
import com.velmebex.express.permission.toTakePhotoWithPermissionCheck
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintUtils
import com.velmebex.express.static_resource_lib.MaterialData
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.update.R
import com.velmebex.ids.ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.tabview.TabView
import com.lzy.imagepicker.ImagePicker
import com.lzy.imagepicker.bean.ImageItem
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LabelOrderFragment : BaseFragment() {

    /** 寄件物品类型 */
    var mItemType: ConfigItem? = null

    /** 寄件物品包装材料 */
    var mMaterialData: MaterialData? = null

    /** 重量尺寸 */
    var mWeightData: WeightData? = null

    val mDstSelectionPhotos = ArrayList<ImageItem>()

    var customerInfo: UserProfile? = null

    private var phoneNumber: String? = null

    var mCodNumber: Int? = null

    var mPostal: String? = null

    inner class QuickSubmitClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val quicklyPickSubmit = requireView().findViewById<TextView>(ViewIds.id.quicklyPickSubmit)
            // Disabled before anything else so a second tap cannot start another submit of the
            // same parcel.
            quicklyPickSubmit.isEnabled = false
            var loadingDialog = LoadingDialog(_mActivity)
            loadingDialog.setCancelable(false)

            judgeSubmit(false)

            val clientId = customerInfo?.client_id

            // Without a customer profile, phoneNumber must already be set, or this throws.
            val mobile = customerInfo?.major_mobile ?: phoneNumber!!

            val ticketPickupId: Int? = (_mActivity as PickupActivity).mQuickPickupDetail?.ticket_pickup_id
            val cabinetPacCode = requireView().findViewById<TabView>(ViewIds.id.packCodeID).tvMiddle.text.toString()


            val inputReceiverName = requireView().findViewById<ClearImageEditText>(ViewIds.id.inputReceiverName)
            // strip zero-width characters from the receiver name
            var receiverName = if (inputReceiverName.text.isNullOrEmpty()) null else inputReceiverName.text.toString().trim().replace(Regex("\\u200B"), "").replace(Regex("\\u200C"), "").replace("\u200D", "")

            // An item type must be chosen before submitting; its id is converted to Int here.
            val feeSkuId = mItemType!!.id.toInt()
            val feeSpecificationId = mMaterialData?.materialId
            val chooseAddressRadioGroup = requireView().findViewById<RadioGroup>(ViewIds.id.chooseAddress)
            val inProvinceRadioBtn = requireView().findViewById<RadioButton>(ViewIds.id.inProvince)
            // The flag is 1 only when the in-province button is checked; if no button is checked,
            // the group reports -1, which gives 0.
            val srcPro =  chooseAddressRadioGroup.checkedRadioButtonId == inProvinceRadioBtn.id
            val withinProvinceFlag = if (srcPro) 1 else 0

            // Weight data must be set before submitting; all four values come from the same
            // object.
            val itemWeight = mWeightData!!.weight
            val height = mWeightData!!.height
            val width = mWeightData!!.width
            val length = mWeightData!!.length

            val codAmount: Int? = mCodNumber
            //客户类型
            val customerType = if (customerInfo == null) 0 else customerInfo!!.customer_type_category!!

            // A postal code must be set before submitting, or this throws.
            val postal = mPostal!!

            val quickCheckBox = requireView().findViewById<CheckBox>(ViewIds.id.freightInsureCheck)
            val isInsured: Boolean = quickCheckBox.isChecked
            //保价
            val insuranceLayout = requireView().findViewById<InsuranceLayout>(ViewIds.id._insurance_layout)
            val insurance: Boolean = insuranceLayout.getIsEnable()
            val insuranceVal: Int = insuranceLayout.declaredValue

            //1:标准时效，2:快速时效
            val timeAging = if (requireView().findViewById<SpeedLayout>(ViewIds.id._speed_layout).isChecked()) {
                2
            } else {
                1
            }
            // Arguments up to timeAging are positional, so their order must match the QuickBody
            // parameter list exactly.
            val parcel = QuickBody(clientId, mobile, ticketPickupId, cabinetPacCode, receiverName, feeSkuId, feeSpecificationId, withinProvinceFlag, itemWeight, height, width, length,
                codAmount, customerType, null, null, "", null, postal, isInsured, insurance, insuranceVal,
                timeAging = timeAging)

            dealWithOverweight(loadingDialog, parcel)
        }
    }


    private inner class ListRightSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            position: Int,
            parent: RecyclerView
        ) {
            super.getItemOffsets(outRect, position, parent)
            // Every item gets the same right gap, including the last; the pixel size is truncated
            // to Int.
            outRect.right = this@LabelOrderFragment.resources.getDimension(R.dimen.dimen10)
                .toInt()
        }
    }

    private inner class InsuranceHintSpan(val color: Int?, val bean: LabelOrderFragment, pos: Int) : ClickableSpan() {
        override fun onClick(widget: View) {
            bean.showTipDialog()
        }

        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            // Styling is applied only while the fragment's view exists; a null color keeps the
            // default link color.
            bean.view?.findViewById<TextView>(ViewIds.id.freightInsureHint)?.let {
                color?.let {
                    ds.color = color
                }
                ds.isUnderlineText = false
            }
        }
    }

    private inner class PhotoItemClickListener : ImageGridAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {

            if (position == -1) {
                //检测权限
                ImagePicker.getInstance().setSelectLimit(3 - mDstSelectionPhotos.size)
                toTakePhotoWithPermissionCheck(this@LabelOrderFragment, 0x06)


            } else {
                // This is null when the fragment has no arguments; it falls back to false below.
                val groupPackage = arguments?.getBoolean("isDisplay", false)

                val intent = Intent(_mActivity, ImageDisplayActivity::class.java)
                intent.putExtra("extra_image_items", mDstSelectionPhotos)
                intent.putExtra("selected_image_position", position)
                intent.putExtra("extra_from_items", true)
                intent.putExtra("isDisplay", groupPackage ?: false)
                // Uses request code 0x07, distinct from the photo request 0x06, so the two results
                // can be told apart.
                this@LabelOrderFragment.startActivityForResult(intent, 0x07)

            }

        }
    }


    /**
     * Runs as an Anko async task, so printing happens off the UI thread.
     */
    private inner class PrintOrderTask(private val parcelData: ParcelData, private val dialog: LoadingDialog) : (AnkoAsyncContext<LabelOrderFragment>) -> Unit {
        override fun invoke(asyncContext: AnkoAsyncContext<LabelOrderFragment>) {
            try {
                PrintUtils.getInstance().printT3Parcel(parcelData)
            } catch (e: Exception) {
                // print failures are ignored; the dialog is dismissed either way
            } finally {
                // Posted to the UI thread because the dialog is a view; being in finally, the
                // dismiss runs whether printing succeeds or throws.
                asyncContext.uiThread {
                    dialog.dismiss()
                }
            }
        }

    }

    private inner class CalculatePriceListener: SpeedLayout.CheckChange {
        override fun change() {
            // The price is recalculated each time the speed option is toggled.
            calculatePrice()
        }

    }

    private inner class ShipTypeCheckListener : RadioGroup.OnCheckedChangeListener {
        override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
            // The submit state is re-evaluated whenever the shipping type changes.
            judgeSubmit()
        }

    }

    private inner class RightSpacingDecoration : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(
            outRect: Rect,
            position: Int,
            parent: RecyclerView
        ) {
            super.getItemOffsets(outRect, position, parent)
            outRect.right = this@LabelOrderFragment.resources.getDimension(R.dimen.dimen10)
                .toInt()
        }

    }


    private suspend fun awaitInitListener() {
        initListener()
    }
}
