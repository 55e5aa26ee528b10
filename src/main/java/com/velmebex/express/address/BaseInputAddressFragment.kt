/*
 * Collects a contact name, one or two phone numbers, a region and a detail address, checks them,
 * and hands the result back to the caller as an AddressData in a fragment result. Arguments can
 * prefill the form, and the region can come from three places: the arguments, the search screen
 * opened from addressZoneSelector (returned through onActivityResult), or a saved-address list
 * found by phone number (returned through onFragmentResult). Each of these writes
 * mAddressTableItem, and confirming needs it. Confirming runs the toCheck99 hook, then toConfirm.
 * That step either returns the data at once or first asks the server for recommended addresses and
 * may show a picking dialog.
 */
package com.velmebex.express.address

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.address.addressdialog.SendAddressFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.update.R as UpdateR
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.view.CenterDialog
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.widget.dialog.LoadingDialog
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fill_address.*
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The null checks on views after a network call returns (getAddressData, getRecommend,
 * onFragmentResult) are kept on purpose: a synthetic view reads as null once the fragment's view
 * is gone.
 */
@Suppress("SENSELESS_COMPARISON")
open class BaseInputAddressFragment: LoggingFragment() {


    /**
     * The region currently chosen; null means none has been picked, and the confirm handler then
     * stops with a toast. toConfirm reads it with !! and relies on that earlier check.
     */
    var mAddressTableItem: AddressTableItem? = null
    var mAddressOriginItem: AddressTableItem? = null

    /**
     * SEND_ADDRESS_TYPE and COLLECT_ADDRESS_TYPE are the values titleType can report; the base
     * class reports the send type, and the value is forwarded to AddressDetailFragment under
     * FROM_TYPE_KEY.
     */
    var SEND_ADDRESS_TYPE = 0

    var COLLECT_ADDRESS_TYPE = 1

    override fun getLayoutRes(): Int = R.layout.fill_address

    /**
     * Holds the AddressData received through ADDRESS_DATA_KEY in the arguments, after it has been
     * copied into the form.
     */
    var preAddressData: AddressData? = null

    /**
     * Read from the arguments; when true, toConfirm sends the address for server recommendation
     * instead of returning it directly.
     */
    var mIsNeedRecommend = false

    companion object {
        const val ADDRESS_DATA_KEY = "addressData"
        const val IS_NEED_RECOMMEND_KEY = "is_need_recommend"
        const val IS_99_KEY = "is_99"
        const val CELL_PHONE_KEY = "cell_phone"
        /**
         * Request code for the saved-address list; onFragmentResult acts only on results carrying
         * this code and RESULT_OK.
         */
        const val ADDRESS_LIST_REQUEST_CODE = 144
        const val FROM_TYPE_KEY = "from_type"
    }

    /**
     * Sent to AddressDetailFragment as its "title" argument; null when the fragment has no
     * activity.
     */
    open val title: String?
        get() = this._mActivity?.getString(R.string.hintChooseSenderAddress)

    open val titleType: Int?
        get() {
            return SEND_ADDRESS_TYPE
        }

    var mIs99Parcel: Boolean = false

    /**
     * Prefills the form when arguments carry an AddressData, reads the two flags, then wires the
     * listeners.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        arguments?.getSerializable(ADDRESS_DATA_KEY)?.let {
            val addressData = it as AddressData
            preAddressData = addressData
            input_phone_number.setText(addressData.phone)
            addressData.phone2?.let { phone2 ->
                if (phone2.isNotEmpty()) {
                    inputOtherCell.setText(addressData.phone2)
                }
            }
            input_username.setText(addressData.name)
            input_detialadress.setText(addressData.detail_address)
            // String templates turn a null field into the text "null", so a missing city_name
            // becomes the four letters "null"; only the district fields fall back to an empty
            // string through the elvis operator.
            mAddressTableItem = AddressTableItem(
                    "",
                    country_code = "${addressData.country_code}",
                    province_name = "${addressData.province_name}",
                    province_code = "${addressData.province_code}",
                    city_name = "${addressData.city_name}",
                    city_code = "${addressData.city_code}",
                    district_name = "${addressData.district_name
                            ?: ""}",
                    district_code = "${addressData.district_code
                            ?: ""}",
                    postal_code = "${addressData.postal_code}"
            )
            // The label joins the formatted three-level address and the postal code with a tab.
            addressZoneSelector.tvName.text = "${ParcelTextFormatter.getStandThreeAddress(addressData.province_name, addressData.city_name, addressData.district_name)}\t${addressData.postal_code}"
            context?.resources?.getColor(UpdateR.color.color_3130)?.let { color -> addressZoneSelector.tvName.setTextColor(color) }

            postcode.text = addressData.postal_code

        }
        // getBoolean without a default gives false when the key is absent, so the elvis operator
        // only covers missing arguments.
        mIsNeedRecommend = arguments?.getBoolean(IS_NEED_RECOMMEND_KEY) ?: false

        mIs99Parcel = arguments?.getBoolean(IS_99_KEY, false) ?: false
        initListener()
    }

    /**
     * Accepts any result that carries an AddressTableItem under "address_item_key", whatever the
     * request and result codes; this is how the search screen opened from addressZoneSelector
     * returns. Unlike the other paths, the label here is the raw names and postal code joined by
     * tabs, for example "P\tC\tD\t12345".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        (data?.getSerializableExtra("address_item_key") as? AddressTableItem)?.let { item ->
            mAddressTableItem = item
            postcode.text = "${item.postal_code}"
            addressZoneSelector.tvName.text = "${item.province_name}\t${item.city_name}\t${item.district_name}\t${item.postal_code}"
            context?.resources?.getColor(UpdateR.color.color_3130)?.let { color -> addressZoneSelector.tvName.setTextColor(color) }
        }
    }


    private fun initListener() {
        address_title?.back?.setOnClickListener {
            hideSoftInput()
            _mActivity.onBackPressed()
        }
        // Checks the fields in a fixed order: name, at least one phone, a length of at least nine
        // for each non-empty phone, region, then detail address. The first failure shows a toast
        // and leaves the handler.
        confirmInput?.setOnClickListener {
            hideSoftInput()

            input_username.let {
                if (TextUtils.isEmpty(it.text?.trim())) {
                    val toast = Toast.makeText(requireActivity(), R.string.nameInputHint, Toast.LENGTH_SHORT)
                    toast.show()
                    return@setOnClickListener
                }
            }
            input_phone_number.let {
                if (TextUtils.isEmpty(it.text?.trim())) {
                    inputOtherCell.let {otherCell ->
                        if (TextUtils.isEmpty(otherCell.text?.trim())) {
                            val toast = Toast.makeText(requireActivity(), R.string.phoneInputHint, Toast.LENGTH_SHORT)
                            toast.show()
                            return@setOnClickListener
                        }
                    }

                }
            }
            // The length is taken after trimming, so "12345678" is rejected and "123456789"
            // passes.
            if(!TextUtils.isEmpty(input_phone_number.text?.trim())) {
                if (input_phone_number.text!!.trim().length < 9) {
                    val toast = Toast.makeText(requireActivity(), R.string.numberError, Toast.LENGTH_SHORT)
                    toast.show()
                    return@setOnClickListener
                }
            }
            if(!TextUtils.isEmpty(inputOtherCell.text?.trim())) {
                if (inputOtherCell.text!!.trim().length < 9) {
                    val toast = Toast.makeText(requireActivity(), R.string.cell2Error, Toast.LENGTH_SHORT)
                    toast.show()
                    return@setOnClickListener
                }
            }
            if (mAddressTableItem == null) {
                val toast = Toast.makeText(requireActivity(), R.string.provinceInputHint, Toast.LENGTH_SHORT)
                toast.show()
                return@setOnClickListener
            }

            input_detialadress.let {
                if (TextUtils.isEmpty(it.text?.trim())) {
                    val toast = Toast.makeText(requireActivity(), R.string.detailInputHint, Toast.LENGTH_SHORT)
                    toast.show()
                    return@setOnClickListener
                }
            }

            // If both phone fields are filled, the main one becomes phoneNumber1 and the other
            // phoneNumber2. If only one is filled, it becomes phoneNumber1 and phoneNumber2 is
            // null. For example, an empty main field with "0912345678" in the other gives
            // phoneNumber1 "0912345678" and phoneNumber2 null.
            val phoneNumber1 = if (!TextUtils.isEmpty(input_phone_number.text?.trim()) && !TextUtils.isEmpty(inputOtherCell.text?.trim())) "${input_phone_number.text.toString().trim()}" else "${if (!TextUtils.isEmpty(input_phone_number.text?.trim())) input_phone_number.text.toString().trim() else inputOtherCell.text.toString().trim()}"
            val phoneNumber2 = if (!TextUtils.isEmpty(input_phone_number.text?.trim()) && !TextUtils.isEmpty(inputOtherCell.text?.trim())) "${inputOtherCell.text.toString().trim()}" else null
            // Removes zero-width space, non-joiner and joiner characters from the second phone;
            // the first phone is cleaned the same way in toConfirm.
            val cleanPhone2 = phoneNumber2?.replace("\u200B", "")
                ?.replace("\u200C", "")
                ?.replace("\u200D", "")
            // The base toCheck99 always allows the confirm; a subclass override can return false
            // to stop it.
            val check99Result = toCheck99(phoneNumber1,cleanPhone2)
            if(check99Result){
                toConfirm(phoneNumber1,cleanPhone2)
            }
        }

        // Opens AddressSearchFragment inside CourierShellActivity, naming it through the
        // "fragment_class_name" extra; the picked item comes back through onActivityResult.
        addressZoneSelector.setOnClickListener {
            val pairs = arrayOf("fragment_class_name" to AddressSearchFragment::class.java.canonicalName)
            this.startActivityForResult(AnkoInternals.createIntent(this.requireActivity(), CourierShellActivity::class.java, pairs), 281)

        }
        // When the main phone field loses focus with nine or more characters, saved addresses are
        // looked up for it, unless the number equals the tag. The tag is set only after a lookup
        // that opened a non-empty list, so a number with no saved addresses is queried again each
        // time focus leaves.
        input_phone_number.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                input_phone_number.let {
                    val phone = it.text.toString().trim()
                    if (phone.length > 8) {
                        if (input_phone_number.tag == null || input_phone_number.text.toString().trim() != input_phone_number.tag as String) {
                            getAddressData(input_phone_number.text.toString().trim())
                        }
                    }
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A new Retrofit service is built for each call. The boolean argument is true only when this
     * instance is a SendAddressFragment.
     */
    private fun getAddressData(phoneNumber: String) {
        lifecycleScope.launchWhenCreated {


            val data = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()

                    .create(TaskService::class.java)
                    .getAddressList(
                            phoneNumber,
                            this@BaseInputAddressFragment is SendAddressFragment
                    )
                    .awaitFlashResponse()
            // The view may have been destroyed while the request was in flight; the result is then
            // dropped.
            if (input_phone_number == null) {
                return@launchWhenCreated
            }
            // A null response or null list does nothing. The list is passed to
            // AddressDetailFragment as JSON, together with the phone number, title and type.
            data?.data?.let { dataList ->
                val addressDetailFragment = AddressDetailFragment().apply {
                    arguments = Bundle().apply {
                        putString(ADDRESS_DATA_KEY, Gson().toJson(dataList))
                        putString(CELL_PHONE_KEY, phoneNumber)
                        putString("title", this@BaseInputAddressFragment.title)
                        this@BaseInputAddressFragment.titleType?.let { putInt(FROM_TYPE_KEY, it) }
                    }
                }
                // Only a non-empty list opens the picking screen and records the number in the
                // tag.
                if(dataList.isNotEmpty()){
                    startForResult(addressDetailFragment, ADDRESS_LIST_REQUEST_CODE)
                    hideSoftInput()
                    input_phone_number.tag = phoneNumber
                }

            }
        }
    }


    /**
     * Fills the name, region, label, postal code and detail address from the AddressData picked in
     * the saved-address list; the phone fields are left as typed. The soft keyboard is hidden for
     * every result, whatever its code.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        if (requestCode == ADDRESS_LIST_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data == null || input_username == null) return
            data.getSerializable(ADDRESS_DATA_KEY)?.let {
                val addressData = it as AddressData
                mAddressTableItem = AddressTableItem(
                    "",
                    country_code = "${addressData.country_code}",
                    province_name = "${addressData.province_name}",
                    province_code = "${addressData.province_code}",
                    city_name = "${addressData.city_name}",
                    city_code = "${addressData.city_code}",
                    district_name = "${addressData.district_name
                        ?: ""}",
                    district_code = "${addressData.district_code
                        ?: ""}",
                    postal_code = "${addressData.postal_code}"
                )
                input_username.setText("${addressData.name}")
                addressZoneSelector.tvName.text = "${ParcelTextFormatter.getStandThreeAddress(addressData.province_name, addressData.city_name, addressData.district_name)}\t${addressData.postal_code}"
                context?.resources?.getColor(UpdateR.color.color_3130)?.let { color -> addressZoneSelector.tvName.setTextColor(color) }
                postcode.text = addressData.postal_code
                input_detialadress.setText("${addressData.detail_address}")
            }
        }
        hideSoftInput()
    }
    /**
     * Hook run before toConfirm; the base version accepts every pair of numbers.
     */
    open fun toCheck99(phoneNumber1:String,phoneNumber2: String?):Boolean{
        return   true
    }
    /**
     * Builds the final AddressData from the trimmed, zero-width-cleaned name, the first phone and
     * the detail address, plus the region in mAddressTableItem; phoneNumber2 arrives already
     * cleaned.
     */
    fun toConfirm(phoneNumber1:String,phoneNumber2: String?){
        val username: String = input_username.text.toString().trim()
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
        val phone1:String = phoneNumber1
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
        val data = AddressData(
            name = username,
            phone = phone1,
            phone2 = phoneNumber2,
            country_code = mAddressTableItem!!.country_code,
            province_code = mAddressTableItem!!.province_code,
            province_name = mAddressTableItem!!.province_name,
            city_code = mAddressTableItem!!.city_code,
            city_name = mAddressTableItem!!.city_name,
            district_code = mAddressTableItem!!.district_code,
            district_name = mAddressTableItem!!.district_name,
            detail_address = input_detialadress.text.toString().trim()
                .replace("\u200B", "")
                .replace("\u200C", "")
                .replace("\u200D", ""),
            postal_code = mAddressTableItem!!.postal_code
        )
        if (mIsNeedRecommend) {
            getRecommend(data)
        } else {
            // Without recommendation, the result is set and the back press closes this fragment,
            // so the caller receives it at once.
            val fragmentItentForResult = Bundle().apply {
                putSerializable(ADDRESS_DATA_KEY, data)
            }
            this@BaseInputAddressFragment.setFragmentResult(Activity.RESULT_OK, fragmentItentForResult)
            _mActivity.onBackPressed()
        }
    }
    /**
     * Shows a non-cancelable loading dialog while the recommendation request runs, and dismisses
     * it before any branch below.
     */
    private fun getRecommend(addressData: AddressData) {
        lifecycleScope.launchWhenCreated {
            val loadingDialog = LoadingDialog(_mActivity).apply {
                setCancelable(false)
                show()
            }
            val recommendAddress = Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(TaskService::class.java)
                    .getRecommendAddress(addressData)
                    .awaitFlashResponse()
            loadingDialog.dismiss()
            if (input_phone_number == null) {
                return@launchWhenCreated
            }
            // With no recommendation data, the address is returned as entered.
            if (null == recommendAddress?.data) {
                onResult(addressData)
                return@launchWhenCreated
            }
            recommendAddress?.data?.let { recommendData ->
                addressData.request_id = recommendData.request_id
                // With exactly one suggestion whose detail address and province, city and district
                // codes all equal the entry, or with no suggestions, the entry is returned
                // unchanged. Otherwise the dialog is shown: for example, one suggestion with a
                // different district_code leads to a dialog listing that suggestion and the entry.
                if (recommendData.address_simple_info_list != null && recommendData.address_simple_info_list.size == 1) {
                    val first = recommendData.address_simple_info_list[0]
                    if (first.detail_address == addressData.detail_address &&
                        addressData.district_code == first.district_code && addressData.province_code == first.province_code &&
                        addressData.city_code == first.city_code
                    ) {
                        onResult(addressData)
                        return@launchWhenCreated
                    }
                } else if (recommendData.address_simple_info_list == null || recommendData.address_simple_info_list.isEmpty()) {
                    onResult(addressData)
                    return@launchWhenCreated
                }
                // The entered address is added as the last row, so it can be chosen from the
                // dialog.
                recommendData.address_simple_info_list.add(addressData)
                val view = View.inflate(_mActivity, R.layout.dialog_recommend_address, null)
                val centerDialog = CenterDialog(_mActivity, 0, 0, view, R.style.KCornerDialog)
                // The adapter receives a lambda that returns the dialog, because the dialog is
                // created before the rows need to dismiss it.
                val adapter = RecommendAddressAdapter(addressData, R.layout.item_recommend_address) { centerDialog }.apply {
                    view.findViewById<RecyclerView>(R.id._recycler).adapter = this
                    view.findViewById<RecyclerView>(R.id._recycler).addItemDecoration(DividerItemDecoration(_mActivity, DividerItemDecoration.VERTICAL))
                    this.addData(recommendData.address_simple_info_list)
                }
                // Cancel keeps the address as entered and returns it.
                view.findViewById<TextView>(R.id._cancel).setOnClickListener {
                    centerDialog.dismiss()
                    onResult(addressData)
                }
                centerDialog.show()
            }
        }
    }

    /**
     * Each row shows district, city and province, with the postal code below. A tap dismisses the
     * dialog and copies the row's region, detail address, postal code and addr_core_id onto
     * target, the same object built in toConfirm. Name, phones and request_id stay on target, and
     * it is returned. Tapping the row that is the entry itself copies it onto itself.
     */
    private inner class RecommendAddressAdapter(private val target: AddressData, layoutResId: Int,
                                                private val dialogProvider: () -> CenterDialog) : BaseItemAdapter<AddressData>(layoutResId) {
        override fun fillData(holder: BaseViewHolder, position: Int, addressItems: AddressData) {
            holder.findView<TextView>(R.id.text1).apply {
                val address = "${addressItems.district_name} ${addressItems.city_name} ${addressItems.province_name}"
                text = address
            }
            holder.findView<TextView>(R.id.text2).apply {
                text = addressItems.postal_code
            }
            holder.itemView.setOnClickListener {
                dialogProvider().dismiss()
                target.city_code = addressItems.city_code
                target.district_code = addressItems.district_code
                target.province_code = addressItems.province_code
                target.city_name = addressItems.city_name
                target.district_name = addressItems.district_name
                target.province_name = addressItems.province_name
                target.detail_address = addressItems.detail_address
                target.postal_code = addressItems.postal_code
                target.addr_core_id = addressItems.addr_core_id
                onResult(target)

            }
        }
    }

    /**
     * The focus listener is removed first, so focus leaving the phone field while the fragment
     * closes cannot start another phone lookup.
     */
    private fun onResult(data: AddressData) {
        input_phone_number?.onFocusChangeListener = null
        val fragmentItentForResult = Bundle().apply {
            putSerializable(ADDRESS_DATA_KEY, data)
        }
        this@BaseInputAddressFragment.setFragmentResult(Activity.RESULT_OK, fragmentItentForResult)
        _mActivity.onBackPressed()
    }

}
