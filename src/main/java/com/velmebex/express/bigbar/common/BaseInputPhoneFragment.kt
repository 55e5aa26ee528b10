/*
 * Looks up a customer by phone number and then sends the courier to identity authentication, to a
 * subclass's own authentication step, or to an existing pickup task. Typing enables the confirm
 * button at ten or more characters. Confirming queries ParcelService, and the result leads to a
 * confirm dialog for one match, a chooser for several, or a re-input hint for none. The picked
 * customer is kept in mCustomerData and read by the routing methods and by onActivityResult.
 * onActivityResult then records the approve record id and hands over to the subclass through
 * toPickDetail.
 */
package com.velmebex.express.bigbar.common

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.authentication.AuthenticationActivity
import com.velmebex.express.authentication.AuthenticationIdCardFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.adapter.PickupAdapter
import com.velmebex.express.bigbar.adapter.UserProfileAdapter
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.type1.ConvertTaskDetailsFragment
import com.velmebex.express.pickup.type1.PickDetailFragment
import com.velmebex.express.pickup.type2.KAPickDetailFragment
import com.velmebex.express.pickup.type2.KAPickTaskDetailsFragment
import com.velmebex.express.pickup.type3.QuickPickDetailFragment
import com.velmebex.express.pickup.type3.QuickPickTaskDetailsFragment
import com.velmebex.express.pickup.type4.PickupTaskDetailFragment
import com.velmebex.express.pickup.type4.TypeFourPickDetailFragment
import com.velmebex.express.pickup.type5.TypeFiveTaskDetailsFragment
import com.velmebex.express.pickup.type5.TypeFivePickupDetailFragment
import com.velmebex.express.pickup.type6.T6PickDetailFragment
import com.velmebex.express.pickup.type6.T6TaskDetailFragment
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.UserProfile
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.dialog.LoadingDialog
import java.io.IOException
import kotlinx.android.synthetic.main.fragment_input_phone.*
import org.jetbrains.anko.alert
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit

/**
 * Subclasses supply toAuthenticate and toPickDetail. Everything else, from the lookup to the
 * dialogs and routing, is shared here and works through mCustomerData.
 */
abstract class BaseInputPhoneFragment : LoggingFragment() {
    /**
     * Set when the user confirms or picks a customer. The re-input path clears it, so
     * onActivityResult then takes the customer from the result intent instead.
     */
    var mCustomerData: UserProfile? = null
    /**
     * Filled in onActivityResult just before toPickDetail runs, either from the customer or from
     * the pickup-authentication result extra.
     */
    var mPickupApproveRecordId: String? = ""

    companion object {
        /**
         * These request codes tell onActivityResult which of the two authentication launches is
         * returning.
         */
        const val REQUEST_AUTHENTICATE = 401
        const val REQUEST_AUTHENTICATE_PICK_UP = 402
        /**
         * In the routing methods, only these two approve states can lead to the authentication
         * screen. Any other state goes to toAuthenticate.
         */
        const val APPROVE_STATE_NONE = 0
        const val APPROVE_STATE_PASS = 3
        /**
         * Bundle keys for the authentication fragment, except KEY_CAN_SKIP, which is read from
         * this fragment's own arguments.
         */
        const val KEY_CUSTOMER_ID = "customerId"
        const val KEY_MOBILE = "mobile"
        const val KEY_CUSTOMER_TYPE = "customerType"
        const val KEY_CAN_SKIP = "canSkip"
        const val KEY_APPROVE_STATE = "approveState"
    }

    /**
     * Fallback route, taken whenever the routing methods do not open the authentication screen.
     */
    abstract fun toAuthenticate()

    /**
     * Runs only from onActivityResult, after an authentication screen returns.
     */
    abstract fun toPickDetail()

    /**
     * Shown when the lookup returns a null or empty list. The left button has no action of its
     * own, and the right button continues without any customer.
     */
    private fun showReInputDialog() {
        val hintDialog = HintDialog(_mActivity)
        hintDialog.setMessage(resources.getString(R.string.toPickHint))
        hintDialog.setButtonMessage(getString(R.string.reInput), getString(R.string.common))
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {

            }

            override fun rightClick() {
                // With the customer cleared, a REQUEST_AUTHENTICATE result must carry
                // "customerInfo" for mCustomerData to be set again.
                mCustomerData = null
                if (UserDataServiceFileImpl.getInstance().getUserInfo()?.approve_switch == true) {
                    // Uses the defaults: customer type 0, null customer id and status 0, which
                    // equals APPROVE_STATE_NONE.
                    toAuthentication()
                } else {
                    toAuthenticate()
                }
            }

        })
        hintDialog.show()
    }

    /**
     * Shows a loading dialog that touches outside cannot cancel, then queries customers by the
     * typed phone number and dispatches on how many come back.
     */
    private fun getCustomerInfo() {
        val loadingDialog = LoadingDialog(_mActivity).apply {
            setCanceledOnTouchOutside(false)
            show()
        }
        // launchWhenCreated runs the block only while the lifecycle is at least CREATED and
        // suspends it otherwise.
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built on each call, sharing the OkHttp client and
                // using the Gson converter.
                val retrofit = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build()
                val parcelService = retrofit.create(ParcelService::class.java)
                val data = parcelService.getCustomerInfo(inputCellPhone.text.toString()).awaitFlashResponse(false, false, true)
                // the view may already be gone once the response arrives
                customerPhoneHint?.let {
                    // A null response shows nothing: only the loading dialog is dismissed.
                    if (data != null) {
                        // A null list and an empty list both lead to the re-input hint.
                        data.data?.let {
                            if (it.isNotEmpty()) {
                                // For example, one match opens the confirm dialog, and three
                                // matches open the chooser.
                                if (it.size == 1) {
                                    showCustomerConfirmDialog(it[0])
                                } else {
                                    showChooseCustomerDialog(it)
                                }
                            } else {
                                showReInputDialog()
                            }
                        } ?: showReInputDialog()
                    }
                }
            } catch (e: IOException) {
                // Only IOException is caught here. The toast appears only while the view still
                // exists.
                customerPhoneHint?.let {
                    Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs on success, on a caught failure and on cancellation, so the loading dialog
                // never stays on screen after the request ends.
                if (loadingDialog.isShowing) {
                    loadingDialog.dismiss()
                }
            }
        }
    }


    /**
     * Lists pickup tasks for the user to pick one, and a tap opens that task through pickupClick.
     * The dialog variable is assigned after alert returns, but it is only read at tap time, so it
     * is set by then.
     */
    fun AddressListShow(data: List<PickupData>) {
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            val view = LinearLayout.inflate(this@BaseInputPhoneFragment.context, R.layout.choose_rejectreason_view, null)
            val titleHint = view.findViewById<TextView>(R.id.titleHint)
            titleHint.text = getString(R.string.choose_task_address)
            val loadMore = view.findViewById<ListView>(R.id.rejectReasonList)
            val mRejectReasonAdapter = PickupAdapter(data)
            loadMore.adapter = mRejectReasonAdapter
            view.findViewById<TextView>(R.id.cancelChoose).visibility = View.GONE
            loadMore.setOnItemClickListener { _, _, i, _ ->
                dialog?.dismiss()
                this@BaseInputPhoneFragment.pickupClick(data[i])
            }
            customView = view
        }.show()
        // show() returns a DialogInterface, so it has to be checked as an AlertDialog before
        // outside touches can be disabled.
        if (dialog is AlertDialog) {
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Routing for a customer picked from the chooser. The approve state is checked first. For
     * example, state 3 with approve_switch true opens authentication with that customer's type, id
     * and state, while state 1 goes to toAuthenticate.
     */
    fun UnSingleCustomer() {
        // A null mCustomerData fails both comparisons and ends in toAuthenticate. On the matching
        // branch, customer_type_category and approve_state must be non-null or the !! throws.
        if (mCustomerData?.approve_state == APPROVE_STATE_NONE || mCustomerData?.approve_state == APPROVE_STATE_PASS) {
            if (UserDataServiceFileImpl.getInstance().getUserInfo()?.approve_switch == true) {
                toAuthentication(mCustomerData?.customer_type_category!!, mCustomerData?.client_id, mCustomerData?.approve_state!!)
            } else {
                toAuthenticate()
            }
        } else {
            toAuthenticate()
            return
        }
    }

    /**
     * A REQUEST_AUTHENTICATE result counts only with RESULT_OK. A REQUEST_AUTHENTICATE_PICK_UP
     * result proceeds whenever its intent is non-null, whatever the result code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_AUTHENTICATE) {
            // A customer already chosen here is kept over one returned by the authentication
            // screen.
            if (null == mCustomerData) {
                // The as? cast gives null when the extra is missing or is not a UserProfile, and
                // then the record id below is null too.
                mCustomerData = data?.getSerializableExtra("customerInfo") as? UserProfile
            }
            mPickupApproveRecordId = mCustomerData?.pickup_approve_record_id
            toPickDetail()
        }
        if (requestCode == REQUEST_AUTHENTICATE_PICK_UP) {
            if (data != null) {
                val extras = data.extras
                mPickupApproveRecordId = extras?.getString("pickupApproveRecordId")
                toPickDetail()
            }
        }
    }

    /**
     * Wires the phone field, the confirm button and the back button. It relies on the synthetic
     * views of fragment_input_phone.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        inputCellPhone.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {
                // The two checks are complements. Nine characters show the hint and disable
                // confirm, while ten hide the hint and enable confirm.
                tvHintInput.visibility = if (s.isNullOrEmpty() || s.toString().length < 10) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
                phoneConfirm.isEnabled = !s.isNullOrEmpty() && s.toString().length > 9
            }

        })
        phoneConfirm.setOnClickListener {
            getCustomerInfo()
        }
        // Back finishes the whole host activity, not just this fragment.
        titleBar.back.setOnClickListener { _mActivity.finish() }
    }

    /**
     * Opens an existing pickup task in PickupActivity, picking the fragment by pickup_category (1
     * to 6) and start_enabled. Any other category does nothing.
     */
    fun pickupClick(dataPickup: PickupData) {
        // Cleared before the task is serialized into the bundle, so the opened screen receives the
        // task with this flag false.
        dataPickup.pick_get_unfinish_task = false
        when (dataPickup.pickup_category) {
            1 -> {
                parent@ with(requireActivity()) {
                    // Every branch passes the id as a string under "task_id" and the whole task
                    // under "pickTaskDetail".
                    val bundle = Bundle().apply {
                        putString("task_id", "${dataPickup.id}")
                        putSerializable("pickTaskDetail", dataPickup)
                    }
                    // The pairs become intent extras. When start_enabled is true, the detail
                    // fragment named first is used, and otherwise the task-details fragment.
                    AnkoInternals.internalStartActivity(
                        this, PickupActivity::class.java, arrayOf(
                            "fragment_class_name" to
                                    (if (dataPickup.start_enabled) PickDetailFragment::class.java.canonicalName else ConvertTaskDetailsFragment::class.java.canonicalName),
                            "params" to bundle
                        )
                    )
                }
            }

            2 -> {
                parent@ with(requireActivity()) {
                    val bundle = Bundle().apply {
                        putString("task_id", "${dataPickup.id}")
                        putSerializable("pickTaskDetail", dataPickup)
                    }
                    AnkoInternals.internalStartActivity(
                        this, PickupActivity::class.java, arrayOf(
                            "fragment_class_name" to
                                    (if (dataPickup.start_enabled) KAPickDetailFragment::class.java.canonicalName else KAPickTaskDetailsFragment::class.java.canonicalName),
                            "params" to bundle
                        )
                    )
                }
            }

            3 -> {
                parent@ with(requireActivity()) {
                    val bundle = Bundle().apply {
                        putString("task_id", "${dataPickup.id}")
                        putSerializable("pickTaskDetail", dataPickup)
                    }
                    AnkoInternals.internalStartActivity(
                        this, PickupActivity::class.java, arrayOf(
                            "fragment_class_name" to
                                    (if (dataPickup.start_enabled) QuickPickDetailFragment::class.java.canonicalName else QuickPickTaskDetailsFragment::class.java.canonicalName),
                            "params" to bundle
                        )
                    )
                }
            }

            4 -> {
                parent@ with(requireActivity()) {
                    val bundle = Bundle().apply {
                        putString("task_id", "${dataPickup.id}")
                        putSerializable("pickTaskDetail", dataPickup)
                    }
                    AnkoInternals.internalStartActivity(
                        this, PickupActivity::class.java, arrayOf(
                            "fragment_class_name" to
                                    (if (dataPickup.start_enabled) TypeFourPickDetailFragment::class.java.canonicalName else PickupTaskDetailFragment::class.java.canonicalName),
                            "params" to bundle
                        )
                    )
                }
            }

            5 -> {
                parent@ with(requireActivity()) {
                    val bundle = Bundle().apply {
                        putString("task_id", "${dataPickup.id}")
                        putSerializable("pickTaskDetail", dataPickup)
                    }
                    AnkoInternals.internalStartActivity(
                        this, PickupActivity::class.java, arrayOf(
                            "fragment_class_name" to
                                    (if (dataPickup.start_enabled) TypeFivePickupDetailFragment::class.java.canonicalName else TypeFiveTaskDetailsFragment::class.java.canonicalName),
                            "params" to bundle
                        )
                    )
                }
            }

            6 -> {
                parent@ with(requireActivity()) {
                    val bundle = Bundle().apply {
                        putString("task_id", "${dataPickup.id}")
                        putSerializable("pickTaskDetail", dataPickup)
                    }
                    AnkoInternals.internalStartActivity(
                        this, PickupActivity::class.java, arrayOf(
                            "fragment_class_name" to
                                    (if (dataPickup.start_enabled) T6PickDetailFragment::class.java.canonicalName else T6TaskDetailFragment::class.java.canonicalName),
                            "params" to bundle
                        )
                    )
                }
            }
        }
    }

    /**
     * Routing for a customer confirmed in the single-match dialog. Unlike UnSingleCustomer, the
     * approve_switch is checked before the approve state.
     */
    fun singleCustomer() {
        // When approve_switch is not true, toAuthenticate runs here and nothing else.
        if (UserDataServiceFileImpl.getInstance().getUserInfo()?.approve_switch != true) {
            toAuthenticate()
            return
        }
        // For example, approve_state 0 opens authentication with status 0. A null mCustomerData
        // fails both comparisons and goes to toAuthenticate.
        if (mCustomerData?.approve_state == APPROVE_STATE_NONE || mCustomerData?.approve_state == APPROVE_STATE_PASS) {
            if (UserDataServiceFileImpl.getInstance().getUserInfo()?.approve_switch == true) {
                toAuthentication(mCustomerData?.customer_type_category!!, mCustomerData?.client_id, mCustomerData?.approve_state!!)
            } else {
                toAuthenticate()
            }
        } else {
            toAuthenticate()
            return
        }
    }

    /**
     * Launches AuthenticationIdCardFragment inside AuthenticationActivity, and its result comes
     * back as REQUEST_AUTHENTICATE. The mobile sent is whatever the input field holds at call
     * time.
     */
    fun toAuthentication(customerType: Int = 0, customerId: String? = null, status: Int = 0) {
        val bundle = Bundle().apply {
            putInt(KEY_APPROVE_STATE, status)
            putString(KEY_CUSTOMER_ID, customerId)
            putString(KEY_MOBILE, inputCellPhone.text.toString())
            putInt(KEY_CUSTOMER_TYPE, customerType)
        }
        startActivityForResult(
            AnkoInternals.createIntent(
                requireActivity(), AuthenticationActivity::class.java, arrayOf(
                    "fragment_class_name" to
                            AuthenticationIdCardFragment::class.java.canonicalName, "params" to bundle
                )
            ), REQUEST_AUTHENTICATE
        )
    }

    /**
     * Sends only the customer id with is_can_input false. Its result is handled as
     * REQUEST_AUTHENTICATE_PICK_UP, which sets the record id from the returned extras.
     */
    fun toAuthenticationPickUp(status: Int = 0) {
        val bundle = Bundle().apply {
            putString(KEY_CUSTOMER_ID,mCustomerData?.client_id)
            putBoolean("is_can_input",false)
        }
        startActivityForResult(
            AnkoInternals.createIntent(
                requireActivity(), AuthenticationActivity::class.java, arrayOf(
                    "fragment_class_name" to
                            AuthenticationIdCardFragment::class.java.canonicalName, "params" to bundle
                )
            ), REQUEST_AUTHENTICATE_PICK_UP
        )
    }

    /**
     * Before routing a customer, checks for their existing pickup tasks unless the host says to
     * skip that. The singleCustomer flag picks which routing method runs in every branch.
     */
    fun toTaskCheck(singleCustomer: Boolean) {
        lifecycleScope.launchWhenCreated {
            // If the host is not a PickupActivity, the as? gives null, which is not equal to
            // false, so the task query still runs.
            if (((_mActivity as? PickupActivity)?.mPickGetFinishTask == false)) {
                if (singleCustomer) singleCustomer() else UnSingleCustomer()
            } else {
                val parcelService = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).baseUrl(fetchCallUrl()).build().create(ParcelService::class.java)
                // Queries the current customer's pickup areas. A null mCustomerData sends a null
                // client id.
                val data = parcelService.getPickupArea(mCustomerData?.client_id, 1, null, null).awaitFlashResponse()

                // A null response ends the flow with no dialog and no routing.
                if (data != null) {
                    if (data.data?.isNotEmpty() == true) {
                        // For example, tasks at A and B give the message head + "[A][B]" + tail.
                        // The left button ignores the tasks and routes the customer, and the right
                        // button opens them.
                        HintDialog(_mActivity).apply {
                            setButtonMessage(getString(R.string.no_task), getString(R.string.yes_task))
                            var message = StringBuilder()
                            data.data?.forEach {
                                message.append("[")
                                message.append(it.src_detail_address)
                                message.append("]")
                            }
                            setMessage(getString(R.string.current_customer_pickup_address_head) + message + getString(R.string.current_customer_pickup_address_next))
                            setListener(object : HintDialog.ButtonClickListener {
                                override fun leftClick() {
                                    if (singleCustomer) singleCustomer() else UnSingleCustomer()
                                }

                                override fun rightClick() {
                                    // With more than one task the user chooses from a list. With
                                    // exactly one, it opens directly.
                                    if (data.data!!.size > 1) {
                                        AddressListShow(data.data!!)
                                    } else {
                                        pickupClick(data.data!![0])
                                    }
                                }

                            })
                            show()
                        }
                    } else {
                        // With no tasks, the customer is routed at once.
                        if (singleCustomer) singleCustomer() else UnSingleCustomer()
                    }
                }
            }
        }
    }

    override fun getLayoutRes() = R.layout.fragment_input_phone

    /**
     * Builds the message from the client id and name for customer_type_category 2, and from the
     * mobile and category text otherwise. Only the left button acts.
     */
    private fun showCustomerConfirmDialog(customer: UserProfile) {
        val hintDialog = HintDialog(_mActivity)
        hintDialog.setMessage(
            if (customer.customer_type_category == 2) {
                "${customer.client_id}(${customer.name}）"
            } else {
                "${customer.major_mobile}(${customer.customer_type_category_text})"
            }
        )
        hintDialog.setListener(object : HintDialog.ButtonClickListener {
            override fun leftClick() {
                // Stored before routing, because both routing paths read mCustomerData.
                mCustomerData = customer
                // KEY_CAN_SKIP true runs the task check first, and false or missing routes
                // directly.
                if (arguments?.getBoolean(KEY_CAN_SKIP, false) == true) {
                    toTaskCheck(true)
                } else {
                    singleCustomer()
                }
            }

            override fun rightClick() {

            }

        })
        hintDialog.show()
    }

    /**
     * Lets the user pick among several customers with the same phone. Tapping one dismisses the
     * dialog, stores the customer and routes it through the chooser path.
     */
    private fun showChooseCustomerDialog(list: List<UserProfile>) {
        var dialog: DialogInterface? = null
        dialog = _mActivity.alert {
            val view = LinearLayout.inflate(this@BaseInputPhoneFragment.context, R.layout.choose_rejectreason_view, null)
            val titleHint = view.findViewById<TextView>(R.id.titleHint)
            titleHint.text = getString(R.string.chooseAccount)
            val loadMore = view.findViewById<ListView>(R.id.rejectReasonList)
            val mRejectReasonAdapter = UserProfileAdapter(list)
            loadMore.adapter = mRejectReasonAdapter
            view.findViewById<TextView>(R.id.cancelChoose).visibility = View.GONE
            view.findViewById<ListView>(R.id.rejectReasonList).setOnItemClickListener { _, _, i, _ ->
                dialog?.dismiss()
                mCustomerData = list[i]
                // Same skip rule as the confirm dialog, but it routes with singleCustomer false,
                // so UnSingleCustomer runs.
                if (arguments?.getBoolean(KEY_CAN_SKIP, false) == true) {
                    toTaskCheck(false)
                } else {
                    UnSingleCustomer()
                }
            }
            customView = view
        }.show()
        if (dialog is AlertDialog) {
            dialog.setCanceledOnTouchOutside(false)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
