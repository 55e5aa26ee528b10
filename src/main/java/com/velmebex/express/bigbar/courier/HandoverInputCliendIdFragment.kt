/*
 * Lets a courier type an ID, checks it with the server and, on success, opens the next handover
 * screen with that ID. The shared phone-input layout is relabelled for courier IDs, and input is
 * capped at six characters. A text watcher enables the confirm button only once five characters
 * are entered. Confirming shows a loading dialog, builds a parcel service and sends the ID as an
 * Int. A non-null response starts KeepHandOverFragment with the same ID.
 */
package com.velmebex.express.bigbar.courier

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_input_phone.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class HandoverInputCliendIdFragment : LoggingFragment() {

    override fun getLayoutRes():Int=R.layout.fragment_input_phone

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        inputCellPhone.hint = "请输入快递员ID"
        customerPhoneHint.text = "快递员ID"
        titleBar.tvTitle.text = "快递员信息"
        phoneConfirm.setOnClickListener { view: View? ->
            verifyCourier()
        }
        titleBar.back.setOnClickListener {
           _mActivity.finish()
        }
        // Together with the five-character check in afterTextChanged, this limits an accepted ID
        // to five or six characters.
        inputCellPhone.filters = arrayOf(
            InputFilter.LengthFilter(6)
        )
        tvHintInput.text = "员工id最少输入5位"

        inputCellPhone.addTextChangedListener(object : TextWatcher{
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            // The hint and the button follow the same rule: "1234" keeps the hint visible and the
            // button disabled, while "12345" hides the hint and enables the button.
            override fun afterTextChanged(s: Editable?) {
                tvHintInput.visibility = if(s != null && s.isNotEmpty() && s.toString().length >= 5) {View.GONE} else{
                    View.VISIBLE
                }
                phoneConfirm.isEnabled = !(s == null || s.isEmpty() || s.toString().length < 5)
            }

        })
    }


    private fun verifyCourier() {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            setCanceledOnTouchOutside(false)
            show()
        }
        // The request runs in the fragment's lifecycle scope, so the block is only resumed while
        // the lifecycle is at least CREATED.
        lifecycleScope.launchWhenCreated {
            val parcelService = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(ParcelService::class.java)
            val response = parcelService
                .handoverScanVerify(inputCellPhone.text.toString().toInt()).awaitFlashResponse()
            // The dialog is closed before the view check, so it does not stay open when the view
            // is already gone.
            if (loadingDialog.isShowing) {
                loadingDialog.dismiss()
            }
            // The view may already be gone when the request returns
            if (customerPhoneHint == null) {
                return@launchWhenCreated
            }
            // A null response leaves the user on this screen with no message; only a non-null one
            // moves on.
            if (response != null) {
                val keepHandOverFragment = KeepHandOverFragment()
                keepHandOverFragment.mStaffInfoId =
                    this@HandoverInputCliendIdFragment.inputCellPhone.text.toString().toInt()
                start(keepHandOverFragment)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
