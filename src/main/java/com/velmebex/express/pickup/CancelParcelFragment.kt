/*
 * Screen for cancelling a parcel: the user picks a cancel reason, signs, and the signature image
 * is uploaded before the cancellation is posted. onViewPrepared fills the fee grid from the
 * arguments and loads the reason list, and only then does initListener wire the buttons. Signing
 * opens WriteActivity with request code 11. On RESULT_SIGNED the fragment fetches upload
 * parameters and uploadImage uploads the file through OssUploader. A successful upload stores
 * objectKey, which enables submit. cancelParcel sends objectKey with the reason id, the note and
 * receivableTypeCategory, and hands the server's data back to the calling activity.
 */
package com.velmebex.express.pickup

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager

import com.velmebex.express.upload.OssUploader
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.adapter.ConfigItemAdapter
import com.velmebex.express.bigbar.adapter.ConfigListAdapter
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.delivery.SignerFragment
import com.velmebex.express.delivery.WriteActivity
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.RejectAmountData
import com.velmebex.express.task.data.RejectBody
import com.velmebex.widget.dialog.LoadingDialog

import com.velmebex.view.click.clickWithTrigger

import kotlinx.android.synthetic.main.fragment_cancel_parcel.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@RuntimePermissions
class CancelParcelFragment : LoggingFragment() {

    /**
     * Sent as the reason id if the user never picks from the dropdown; the initial label is set
     * separately in onViewPrepared.
     */
    private var cancelReasonId = 50

    /**
     * Stays null unless the arguments carry RejectAmountData; it is passed to RejectBody as is.
     */
    private var receivableTypeCategory: Int? = null

    /**
     * Filled once from configuration; the popup adapter and the item click both index into this
     * list, so positions line up.
     */
    private val reasonItems = ArrayList<ConfigItem>()

    /**
     * Called only after the reason list loads, so the back, sign and submit buttons do nothing if
     * the configuration returns null.
     */
    private fun initListener() {
        titleBar.back.setOnClickListener {
            _mActivity.finish()
        }

        cancelReasonText.setOnClickListener {
            // Declared before it is assigned so the item-click lambda inside can dismiss the
            // window it belongs to.
            var popupWindow: PopupWindow? = null
            popupWindow = PopupWindow(context).apply {
                this.isOutsideTouchable = true
                // Width follows the reason text view so the dropdown lines up under it.
                this.width = cancelReasonText.width
                this.height = _mActivity.applicationContext.resources.getDimension(R.dimen.fill_info_height).toInt()
                val listView = ListView(context).apply {
                    this.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    this.adapter = ConfigListAdapter(reasonItems)
                    this.setBackgroundResource(R.drawable.full_wihte_bg)
                    this.setOnItemClickListener { _, _, i, _ ->
                        cancelReasonText.text = reasonItems[i].text
                        // ConfigItem ids are Long and are narrowed to Int for RejectBody.
                        cancelReasonId = reasonItems[i].id.toInt()
                        popupWindow?.let {
                            if (it.isShowing) {
                                it.dismiss()
                            }
                        }

                    }
                }
                this.contentView = listView
            }
            popupWindow.showAsDropDown(cancelReasonText, 0, 0)
        }

        toSign.setOnClickListener {
            toWriteName()
        }

        cancelSubmit.clickWithTrigger {
            // The order id comes from the view, which onViewPrepared fills from the "orderId"
            // argument.
            val orderId = orderIdView.text.toString()
            cancelParcel(orderId)
        }
    }

    @NeedsPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    fun toWriteName() {
        val intent = Intent(context, WriteActivity::class.java)
        // The file path is built the same way in uploadImage, so both must change together or the
        // upload reads a different file.
        intent.putExtra("fileName", SignerFragment.singer_path + orderIdView.text.toString().trim() + IMAGE_NAME_SUFFIX)
        startActivityForResult(intent, 11)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            11 -> {
                when (resultCode) {
                    // Other result codes are ignored, so objectKey keeps its old value.
                    RESULT_SIGNED -> {
                        val signerDialog = requireActivity().indeterminateProgressDialog(resources.getString(R.string.hint_signer_loading), null, null)
                        signerDialog.setCancelable(false)
                        lifecycleScope.launchWhenCreated {
                            // A new Retrofit service is built for each request against the URL
                            // from fetchCallUrl.
                            val taskService = Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(TaskService::class.java)

                            // If the response or its data is null, no upload happens and submit
                            // stays disabled.
                            val reponse = taskService.getImageUploadData(orderIdView.text.toString().trim() + IMAGE_NAME_SUFFIX).awaitFlashResponse()

                            signerDialog.dismiss()

                            reponse?.data?.also { data ->
                                uploadImage(data, signerDialog)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Set only after a successful upload; cancelParcel dereferences it with !!, relying on
     * updateSubmitState to keep submit disabled while it is null.
     */
    private var objectKey: String? = null

    private fun uploadImage(data: ImagePreData, dialog: ProgressDialog) {
        // Anko's first argument is the exception handler, so the dialog also closes if the upload
        // throws.
        doAsync({
            dialog.dismiss()
        }) {
            val putObjectResult = data.run {
                OssUploader.uploadFile(
                    endpoint,
                    access_key_id,
                    signature,
                    bucket_name,
                    object_key,
                    SignerFragment.singer_path + orderIdView.text.toString().trim() + IMAGE_NAME_SUFFIX,
                    date
                )
            }
            // View updates run on the UI thread; success requires a non-null result with HTTP
            // status 200.
            requireActivity().runOnUiThread {
                dialog.dismiss()
                if (putObjectResult != null && putObjectResult.statusCode == 200) {
                    objectKey = data.object_key
                    signView.setImageURI(data.object_url)
                    updateSubmitState()
                } else {
                    Toast.makeText(requireActivity(), R.string.hintSignerFail, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun cancelParcel(pno: String) {
        val dialog = LoadingDialog(_mActivity).apply {
            setCancelable(false)
            this.show()
        }
        lifecycleScope.launchWhenCreated {
            val taskService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(TaskService::class.java)

            // The note is trimmed; cancelReasonId is either the default or the last dropdown pick.
            val reponse = taskService.cancelParcel(pno, RejectBody(
                cancelReasonId,
                inputNote.text.toString().trim(),
                objectKey!!,
                receivableTypeCategory
            )).awaitFlashResponse()

            dialog.dismiss()

            // On a null response or null data, only the dialog closes and the screen stays open;
            // otherwise the data returns as "taskInfo" with RESULT_OK.
            reponse?.data?.also { data ->
                val resultIntent = Intent().apply {
                    this.putExtra("taskInfo", data)
                }
                _mActivity.setResult(Activity.RESULT_OK, resultIntent)
                _mActivity.finish()
            }

        }
    }

    override fun getLayoutRes() = R.layout.fragment_cancel_parcel

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        cancelReasonText.text = getString(R.string.rejectReason1)

        // The fee list is shown in two columns.
        feeView.layoutManager = GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false)
        feeView.adapter = ConfigItemAdapter()

        lifecycleScope.launchWhenResumed {
            // The reason list comes from local configuration; on null, reasonItems stays empty and
            // initListener is never called.
            val list = ConfigurationReader.instance().getMarkConfigListFromJson("marker_category", 5)
            list?.let {
                reasonItems.addAll(list)
                initListener()
            }
        }


        arguments?.also {
            it.getSerializable(ARG_REJECT_DATA)?.also { serializable ->
                val rejectData = serializable as RejectAmountData
                val data = ArrayList<ConfigItem>()
                // Each fee row is added only when positive, and the total row is always added. For
                // example, freight 1000 and total 1000 with every other amount 0 gives two rows:
                // freight 1000 and total 1000. Each amount goes into the ConfigItem's first field.
                if (rejectData.parcel_amount_before > 0){
                    data.add(ConfigItem(rejectData.parcel_amount_before.toLong(), getString(R.string.freight)))
                }
                if (rejectData.coupon_deduction_amount > 0){
                    data.add(ConfigItem(rejectData.coupon_deduction_amount.toLong(), getString(R.string.discount)))
                }
                if (rejectData.cod_poundage_amount > 0){
                    data.add(ConfigItem(rejectData.cod_poundage_amount.toLong(), getString(R.string.codFee)))
                }
                if (rejectData.freight_insure_amount > 0){
                    data.add(ConfigItem(rejectData.freight_insure_amount.toLong(), getString(R.string.freightInsure)))
                }
                if (rejectData.material_amount > 0){
                    data.add(ConfigItem(rejectData.material_amount.toLong(), getString(R.string.material_fee)))
                }
                if (rejectData.insure_amount > 0){
                    data.add(ConfigItem(rejectData.insure_amount.toLong(), getString(R.string.PrintInsureFee)))
                }
                data.add(ConfigItem(rejectData.total_amount.toLong(), getString(R.string.totoal)))
                receivableTypeCategory = rejectData.receivable_type_category
                (feeView.adapter as? ConfigItemAdapter)?.setData(data)
            }

            orderIdView.text = it.getString("orderId")
            // On a fresh view objectKey is still null, so this disables submit until a signature
            // uploads.
            updateSubmitState()
        }

    }


    private fun updateSubmitState() {
        cancelSubmit.isEnabled = objectKey != null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Compared against WriteActivity's result code in onActivityResult.
         */
        const val RESULT_SIGNED = 101
        const val ARG_REJECT_DATA = "rejectData"
        /**
         * Appended directly to the trimmed order id, so order "P1" becomes singer_path +
         * "P1cancelParcel.jpg". The same name, without singer_path, is sent when requesting upload
         * data.
         */
        const val IMAGE_NAME_SUFFIX = "cancelParcel.jpg"
    }
}
