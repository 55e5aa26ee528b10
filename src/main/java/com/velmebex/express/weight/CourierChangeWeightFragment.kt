/*
 * Lets a courier change a parcel's weight and dimensions and hands the accepted change back to the
 * previous screen. The baseline captured in onViewPrepared feeds a local shrink check in
 * toJudgeWeightAndSize. That method then posts the change through TaskService and, on success,
 * either prints first or returns the result directly through setResultData. Server error codes
 * pick a dialog: 101855 resubmits with a skipping tip, and 101856 loads reject data and opens
 * CancelParcelFragment with request code 101. onActivityResult consumes that result by removing
 * the parcel from the PickupActivity detail and signalling a list refresh.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.BaseResponse
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.driveout.TopFragmentDataHooker
import com.velmebex.express.login.Login
import com.velmebex.express.parcel.data.CancelReturnData
import com.velmebex.express.parcel.data.ChangWeightBody
import com.velmebex.express.parcel.data.ChangeWeightData
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.pickup.CancelParcelFragment
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.print.PrintChangeNotSkipImpl
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog

import com.google.gson.reflect.TypeToken

import java.io.IOException

import kotlinx.android.synthetic.main.weight_change_dialog.view.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 外勤修改重量长高
 */
class CourierChangeWeightFragment : BaseWeightFragment(), TopFragmentDataHooker {
  /**
   * Baseline weight and size for the shrink check; it is force-unwrapped there, so onViewPrepared
   * must have found a WeightData argument whenever that check reaches it.
   */
  var initWeight: WeightData? = null

  /**
   * Returns the submitted data, the server's change result and the caller's "position" argument as
   * a RESULT_OK fragment result, then leaves; null arguments throw here.
   */
  private fun setResultData(data: WeightData, response: ResponseData<ChangeWeightData>) {
    val bundle = Bundle()
    bundle.putSerializable("weightData", data)
    bundle.putSerializable("changeWeightReturn", response.data)
    bundle.putInt("position", arguments!!.getInt("position"))
    setFragmentResult(Activity.RESULT_OK, bundle)
    _mActivity.onBackPressed()
  }

  /**
   * Supplies mPno to the TopFragmentDataHooker contract.
   */
  override fun latestPno(): String? {
    return mPno
  }

  /**
   * Only the request code 101 started by getRejectInfo is handled; any other result just goes to
   * super.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
      val info = data?.getSerializableExtra("taskInfo") as? CancelReturnData
      val activity = _mActivity as? PickupActivity
      val mPickupDetail = activity?.mPickupDetail
      if (mPickupDetail != null) {
        // Removes the collected parcel at "pickPosition" and keeps the count in step; a missing
        // key reads as 0, so the first parcel would be removed.
        mPickupDetail.collected_parcels?.removeAt(arguments?.getInt("pickPosition")!!)
        mPickupDetail.collected_parcel_number = mPickupDetail.collected_parcel_number - 1
        // Totals are copied from the cancel result only when the returned intent carried taskInfo;
        // otherwise the old totals stay next to the shortened list.
        info?.apply {
          mPickupDetail.deducted_total_amount = deducted_total_amount
          mPickupDetail.receivable_amount = receivable_amount
          mPickupDetail.deductions_amount = deductions_amount
          mPickupDetail.total_weight = total_weight
          mPickupDetail.total_amount = total_amount
          mPickupDetail.coupon_use_amount = coupon_use_amount
          mPickupDetail.vat_cod_poundage_amount = vat_cod_poundage_amount
        }
      }
      // The refresh signal and back navigation happen even when the host is not a PickupActivity.
      setFragmentResult(REFRESH_PICKUP_LIST, Bundle())
      _mActivity.onBackPressed()
    }
  }

  override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
    super.onViewPrepared(view, savedInstanceState)
    (arguments?.getSerializable("weightData") as? WeightData)?.let {
      // A new WeightData is built from the four values, so the baseline is a separate object from
      // the argument.
      initWeight = WeightData(it.weight, it.height, it.width, it.length)
    }
  }

  /**
   * Tells the print flow to close this screen once printing ends.
   */
  override fun closeThisAfterPrint(): Boolean {
    return true
  }

  /**
   * 判断是否超重及体积
   */
  @Suppress("UNCHECKED_CAST")
  override fun toJudgeWeightAndSize(data: WeightData, skipEnable: Boolean, skippingTip: Int?) {
    // The loader is dismissed in the finally block, so every success, handled error and network
    // failure closes it.
    val load = LoadingDialog(_mActivity)
    load.show()
    lifecycleScope.launchWhenCreated {
      try {
        // For settlement category 1, a smaller weight or smaller computed size than the baseline
        // is rejected locally; e.g. a baseline of 2.0 and a new weight of 1.5 fails. Throwing
        // FlashErrorResponse sends this case through the same catch as a server rejection.
        if (mWeightDatas != null && mParcel?.settlement_category == 1 && (data.weight < initWeight!!.weight || ParcelTextFormatter.getSize(data) < ParcelTextFormatter.getSize(initWeight))) {
          val errorResponse = BaseResponse().apply {
            val userInfo = UserDataServiceFileImpl.getInstance().userInfo
            // Store category 6 gets 101854, every other store gets 101852, and each code shows its
            // own dialog text below.
            code = if (userInfo?.store_category == 6) {
              101854
            } else {
              101852
            }
          }
          throw FlashErrorResponse(errorResponse)
        }
        val courierServ = Retrofit.Builder()
          .client(OKHttpWrapper.getClientInstance())
          .addConverterFactory(GsonConverterFactory.create())
          .baseUrl(fetchCallUrl())
          .build()
          .create(TaskService::class.java)
        // The "pno" argument is required; skipping_tips holds the single tip code when one is
        // given and is empty otherwise.
        val weightRet = courierServ.courierChangeWeight(arguments?.getString("pno")!!, ChangWeightBody(data.weight, data.length, data.width, data.height, skipping_tips = skippingTip?.run { listOf(this) }
          ?: emptyList())).awaitFlashResponse(type = object : TypeToken<ResponseData<OverWeightData?>>() {}.type)

        weightRet?.apply {
          // Only code 1 completes the change; any other code returned without an exception leaves
          // the screen open.
          if (code == 1) {
            // When replacement is enabled, the result is delivered from afterPrint, which runs
            // whatever printSuccess reports.
            if (this.data.replacement_enabled == true) {
              mPrintAction = object : PrintChangeNotSkipImpl(this@CourierChangeWeightFragment, mParcel!!.pno, this@apply.data.replacement_enabled_display) {
                override suspend fun afterPrint(parcelData: ParcelData, printSuccess: Boolean) {
                  super.afterPrint(parcelData, printSuccess)
                  setResultData(data, this@apply)
                }
              }
              (mPrintAction as? PrintChangeNotSkipImpl)?.isCancelable(false)
              mPrintAction?.printWrapper()
            } else {
              setResultData(data, this)
            }
          }
        }
      } catch (e: FlashErrorResponse) {
        when (e.errorResponse.code) {
          100112 -> {
            // Code 100112 starts a new login and leaves the screen.
            Login.instance.reLogin()
            _mActivity.onBackPressed()
          }
          101852 -> {
            hintWeightDialog(getString(R.string.self_limit_change_weight_to_small), getString(R.string.is_not_accuracy_will_be_punished))
            _mActivity.onBackPressed()
          }
          101854 -> {
            hintWeightDialog(getString(R.string.fh_limit_change_weight_to_small))
            _mActivity.onBackPressed()
          }
          101855 -> {
            // The error body is cast to ResponseData so its exception_info code can be sent back
            // as the skipping tip on confirm.
            val exceptionInfo = e.errorResponse as ResponseData<OverWeightData?>
            requireActivity().alert {
              message = exceptionInfo.message
              positiveButton(getString(com.velmebex.express.update.R.string.confirm)) {
                // Confirming calls this method again with the same data, so the same checks and
                // error handling repeat.
                toJudgeWeightAndSize(data, skippingTip = exceptionInfo.data?.exception_info?.code)
              }
              negativeButton(getString(com.velmebex.express.update.R.string.cancel)) {
                _mActivity.onBackPressed()
              }
            }.show()
          }
          101856 -> {
            // Code 101856 offers the rejection flow: "yes" loads reject data and "no" leaves.
            val exceptionInfo = e.errorResponse as ResponseData<OverWeightData?>
            requireActivity().alert {
              message = exceptionInfo.message
              positiveButton(getString(R.string.yes)) {
                getRejectInfo(arguments?.getString("pno")!!)
              }
              negativeButton(getString(R.string.no)) {
                _mActivity.onBackPressed()
              }
            }.show()
          }
          else -> {
            Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()
            _mActivity.onBackPressed()
          }
        }
      } catch (e: IOException) {
        // Network failures show a short toast and leave the screen.
        Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
        _mActivity.onBackPressed()
      } finally {
        load.dismiss()
      }
    }
  }

  /**
   * 显示重量 提醒弹框
   */
  private fun hintWeightDialog(titles: String? = null, punishmentHint: String? = null) {
    // Plays the failure sound, then shows the custom layout with the title and an optional penalty
    // line.
    MiscUtils.playSound(R.raw.operate_fail)
    // Declared before assignment so the click listeners can capture it and dismiss the dialog once
    // show() has set it.
    var alertDialog: DialogInterface? = null
    alertDialog = _mActivity.alert {
      // 自定义布局
      val view = LayoutInflater.from(context).inflate(R.layout.weight_change_dialog, null)
      val ops0 = view.operateHint
      ops0.text = titles
      val ops1 = view.punishmentHint
      // A null penalty hint clears the text rather than leaving the layout's default.
      ops1.text = punishmentHint ?: ""
      view.closeDialog.setOnClickListener { alertDialog?.dismiss() }
      view.confirm.setOnClickListener { alertDialog?.dismiss() }
      customView = view
    }.show()
  }

  /**
   * 显示拒收对话框
   */
  internal fun getRejectInfo(pno: String) {
    // The loader cannot be cancelled, so the user waits for the reject-data request.
    val pickLoad = LoadingDialog(_mActivity).apply {
      this.setCancelable(false)
      show()
    }

    this.lifecycleScope.launchWhenCreated {
      val taskServ = Retrofit.Builder()
        .client(OKHttpWrapper.getClientInstance())
        .addConverterFactory(GsonConverterFactory.create())
        .baseUrl(fetchCallUrl())
        .build()
        .create(TaskService::class.java)
      val rejectData = taskServ.getRejectData(pno).awaitFlashResponse()
      // Dismissed only if still showing, because the screen may have changed while the request
      // ran.
      if (pickLoad.isShowing) {
        pickLoad.dismiss()
      }
      rejectData?.apply {
        if (code == 1) {
          data?.apply {
            val bundle = Bundle()
            // 结算类型为 2 时不传拒收金额
            val activity = _mActivity as? PickupActivity
            val mPickTaskDetail = activity?.mPickTaskDetail
            // Reject amounts are left out only when the host is a PickupActivity whose task detail
            // has settlement category 2.
            if (activity == null || mPickTaskDetail == null || mPickTaskDetail.settlement_category != 2) {
              bundle.putSerializable("rejectData", this)
            }
            bundle.putString("orderId", pno)
            // ShellActivity hosts CancelParcelFragment by class name with the bundle as params;
            // request code 101 matches onActivityResult.
            val intent = AnkoInternals.createIntent(requireActivity(), ShellActivity::class.java, arrayOf<Pair<String, Any?>>(
              "fragment_class_name" to CancelParcelFragment::class.java.canonicalName,
              "params" to bundle))
            startActivityForResult(intent, 101)
          }
        }
      }
    }
  }

  override fun onDestroyView() {
    super.onDestroyView()
  }
}
