/*
 * Runs a price-quote screen: the user picks a sender and a receiver address on an address search
 * screen opened for a result, then types a weight and, optionally, three dimensions. The submit
 * handler checks these inputs and calls calculatePrice, which posts them to the price inquiry
 * endpoint and shows the freight, the pricing policy and a restricted-weight notice. The two
 * address fields are shared state, written in onActivityResult and read with !! in calculatePrice.
 * For that reason the submit handler's null checks must run before any request is built.
 * onViewPrepared wires every listener through initListener.
 */
package com.velmebex.express.main.search

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.address.AddressSearchFragment
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.data.AddressTableItem
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.search.data.RateRequestBody
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.search.api.HotLineApi
import com.velmebex.rate.bean.RestrictedRuleBean
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.DecimalInputWatcher
import com.google.gson.Gson
import kotlinx.android.synthetic.main.fragment_price.*
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.intentFor
import org.jetbrains.anko.startActivity
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SearchPriceFragment : LoggingFragment() {

    /**
     * Sender address; null until onActivityResult receives one for REQUEST_SENDER_ADDRESS.
     */
    private var mSenderTableItem: AddressTableItem? = null
    /**
     * Receiver address, filled for REQUEST_RECEIVER_ADDRESS. Submit refuses to continue while
     * either field is null.
     */
    private var mCollectTableItem: AddressTableItem? = null

    companion object{
        /**
         * Both address pickers open the same screen, so only these request codes tell
         * onActivityResult which field to fill.
         */
        const val REQUEST_RECEIVER_ADDRESS = 1
        const val REQUEST_SENDER_ADDRESS = 2
        /**
         * Compared with the code of each entry in the stored restrict_rule profile to pick the
         * template for the restricted-weight notice.
         */
        const val RESTRICTED_CODE_MIN_WEIGHT = 4
        const val RESTRICTED_CODE_MAX_WEIGHT = 5
    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_price
    }

    /**
     * Sets the placeholder hints for both address rows before wiring the listeners, so an empty
     * row shows which address it expects.
     */
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        sendAddress.tvName.hint = getString(R.string.hintChooseSenderAddress)
        receiverAddress.tvName.hint = getString(R.string.hintChooseReceiverAddress)
        initListener()
    }

    private fun initListener() {
        sendAddress.setOnClickListener {
            hideSoftInput()
            // Opens AddressSearchFragment hosted in CourierShellActivity, naming the fragment
            // class under "fragment_class_name". The receiver row below differs only in its
            // request code.
            startActivityForResult(requireActivity().intentFor<CourierShellActivity>("fragment_class_name" to AddressSearchFragment::class.java.canonicalName), SearchPriceFragment.REQUEST_SENDER_ADDRESS)
        }
        receiverAddress.setOnClickListener {
            hideSoftInput()
            startActivityForResult(requireActivity().intentFor<CourierShellActivity>("fragment_class_name" to AddressSearchFragment::class.java.canonicalName), SearchPriceFragment.REQUEST_RECEIVER_ADDRESS)
        }

        // Hides the previous quote as soon as the weight field gains focus, so an old result is
        // not shown beside a weight that is being changed.
        inputWeight.setOnFocusChangeListener { _, b ->
            if(b){
                rateReturnView.visibility = View.GONE
            }
        }
        confirmSubmit.setOnClickListener {
            if(mSenderTableItem==null){
                Toast.makeText(requireActivity(),R.string.hintChooseSenderAddress,Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if(mCollectTableItem==null){
                Toast.makeText(requireActivity(),R.string.hintChooseReceiverAddress,Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Trimming first means text made only of spaces counts as empty and gets the weight
            // hint.
            val inputWeightText = inputWeight.text.toString().trim()
            if(inputWeightText.isEmpty()){
                Toast.makeText(requireActivity(),R.string.hintInputKAWeight,Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // The quote goes ahead only when isNumber can parse the trimmed weight as a Double.
            // Otherwise the else branch shows the weight hint.
            if (inputWeightText.isEmpty() || isNumber()){
                // Weight is typed in kilograms and sent in grams, rounded to the gram, so
                // "1.25" becomes 1250 and "0.0004" becomes 0, which the range check rejects. The
                // accepted range is 1 to 50000 grams.
                val weightGRAMS = Math.round(inputWeightText.toDouble() * 1000)
                if(weightGRAMS <= 0 || weightGRAMS > 50000){
                    Toast.makeText(requireActivity(),R.string.weightOutSize,Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                // The dimensions count as one group: either all three are blank or all three are
                // filled. isNameNull tracks lengthInput. For example, length 30 with width blank
                // stops at the width-missing message.
                val isNameNull = lengthInput.text.isNullOrEmpty()
                val isWidthNull = widthInput.text.isNullOrEmpty()
                val isHeightNull = heightInput.text.isNullOrEmpty()
                val allNotNull = !isNameNull && !isWidthNull && !isHeightNull
                val allNull = isNameNull && isWidthNull && isHeightNull
                if (!allNotNull && !allNull) {
                    //部分null
                    if (isNameNull) {
                        Toast.makeText(requireActivity(), R.string.hint_length_null, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    } else if (isWidthNull) {
                        Toast.makeText(requireActivity(), R.string.hint_width_null, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener

                    } else if (isHeightNull) {
                        Toast.makeText(requireActivity(), R.string.hint_height_null, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
                // With all three blank, this block is skipped and the request is sent with no
                // dimensions.
                if (allNotNull){
                    //都不为空
                    val inputLength = lengthInput.text.toString().toInt()
                    val inputWidth = widthInput.text.toString().toInt()
                    val inputHeight = heightInput.text.toString().toInt()
                    // Each side must be from 1 to 180, and the three sides together may not exceed
                    // 280. For example, 100+100+90=290 is rejected and 100+100+80=280 passes. The
                    // checks run in order, and only the first one that fails shows a message.
                    if (inputLength == 0) {
                        Toast.makeText(requireActivity(), R.string.lengthCannot0, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else if(inputLength.toInt() > 180) {
                        Toast.makeText(requireActivity(),R.string.lengthOutLimit, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else if(inputWidth == 0) {
                        Toast.makeText(requireActivity(),R.string.widthCannot0,Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else if(inputWidth.toInt() > 180){
                        Toast.makeText(requireActivity(),R.string.widthOutLimit,Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else if(inputHeight == 0) {
                        Toast.makeText(requireActivity(),R.string.heightCannot0,Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else if(inputHeight.toInt() > 180) {
                        Toast.makeText(requireActivity(),R.string.heightOutLimit,Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }else if((inputLength.toInt() + inputWidth.toInt() + inputHeight.toInt()) > 280){
                        Toast.makeText(requireActivity(),R.string.hintTotalSizeOutLimit, Toast.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                }
                // Reached only with a weight from 1 to 50000 grams and either no dimensions or
                // three valid ones.
                calculatePrice(weightGRAMS)
            } else {
                Toast.makeText(requireActivity(),R.string.hintInputKAWeight,Toast.LENGTH_SHORT).show()
            }
        }
        inputWeight.addTextChangedListener(DecimalInputWatcher(inputWeight, 2, 2))
        // Tapping the title bar hides the keyboard. If no fragment lies below this one, it
        // finishes the host activity; otherwise it pops back to the previous fragment.
        titleBar.setOnClickListener {
            this.hideSoftInput()
            if (preFragment == null)
                _mActivity.finish()
            else
                this.pop()
        }
       val specialAreaNotice= getString(R.string.we_apologize_to_inform_you_that_as_)
    }

    /**
     * Builds the notice text as the message, a blank line, then the link label. If the message is
     * empty, contentString is "\n\n" plus the label, so index is 2. indexOf returns the first
     * match, so a message that itself contains the label text moves the link span onto that copy.
     */
    private fun showSpecialAreaNotice(specialAreaNotice: String) {
       var  contentString=
                specialAreaNotice+
            "\n\n"+
            getString(R.string.click_here_to_view_special_areas)
       var hlString= getString(R.string.click_here_to_view_special_areas)
       var index = contentString!!.indexOf(hlString!!)
        val clickable = object : ClickableSpan() {
            override fun onClick(widget: View) {
                (context as? SupportActivity)?.startActivity<FlashWebActivity>(FlashWebActivity.WEB_PARAM_URL to BaseURL.specialAreaUrl())
            }

            // Gives the link text its own color and removes the underline that ClickableSpan draws
            // by default.
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                ds.color = resources.getColor(R.color.color_169b)
                ds.isUnderlineText = false
            }
        }
        val spannableString = SpannableStringBuilder(contentString)
        // The start offset is 0, because the builder holds exactly contentString. The message part
        // is red, and the text after the link is grey.
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), spannableString.length - contentString!!.length, index, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(Color.parseColor("#666666")), index + hlString!!.length, spannableString.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        spannableString.setSpan(clickable, index, index + hlString!!.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        _overweight_limit.text = spannableString
        // Without LinkMovementMethod, taps on the TextView are not passed to the ClickableSpan, so
        // the special-areas page would never open.
        _overweight_limit.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun isNumber(): Boolean {
        try {
            var checkString = inputWeight.text.toString().trim()
            val weight = checkString.toDouble()
            return true
        } catch (e: Exception) {
            return false
        }
    }

    /**
     *@function 计算费用
     *
     */
    private fun calculatePrice(wight: Long) {
        // Hides the keyboard, shows a loading dialog that a tap outside cannot cancel, and clears
        // focus from the weight field before the request starts. If fetchCallUrl(true, "pub")
        // returns null, the base URL falls back to the no-argument fetchCallUrl().
        hideSoftInput()
        val url = fetchCallUrl(true, "pub")
        val ld = LoadingDialog(_mActivity)
        ld.setCanceledOnTouchOutside(false)
        ld.show()
        inputWeight.clearFocus()
        // The coroutine is bound to the fragment's lifecycle through lifecycleScope. The view
        // updates below run only after the awaited response.
        lifecycleScope.launchWhenCreated {
            // A new Retrofit client is built for each quote. The request body is positional:
            // weight in grams, and each dimension as an Int or null when blank, so a blank
            // dimension group is sent as three nulls.
            val result = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url ?: fetchCallUrl())
                .build()
                .create(HotLineApi::class.java)
                .inquirePrice(RateRequestBody(mSenderTableItem!!.country_code, mSenderTableItem!!.province_code,
                    mSenderTableItem!!.city_code, "", mCollectTableItem!!.country_code, mCollectTableItem!!.province_code, mCollectTableItem!!.city_code,
                    "", 1, wight, lengthInput.text.let { if(it.isNullOrEmpty()) null else it.toString().toInt() }
                    , widthInput.text.let { if(it.isNullOrEmpty()) null else it.toString().toInt() }
                    , heightInput.text.let { if(it.isNullOrEmpty()) null else it.toString().toInt() }
                    , 0, 0.0, mSenderTableItem!!.district_code, mCollectTableItem!!.district_code, mSenderTableItem!!.postal_code, mCollectTableItem!!.postal_code))
                .awaitFlashResponse()
            // The dialog is closed whatever the outcome. Only a result with code 1 updates the
            // screen; a null result or any other code leaves the screen as it was and shows no
            // message.
            ld.dismiss()
            if (result?.code == 1) {
                result.data?.let {
                    rateReturnView.apply {
                        visibility = View.VISIBLE
                        // The red span covers just the money text at the end. Its start is the
                        // total length minus that text's length: for a label "Freight" and the
                        // money text "12.50", the total is 13 characters and the span runs from 8
                        // to 13.
                        tvName.text=SpannableStringBuilder(getString(R.string.freight)+" "+ ParcelTextFormatter.getMoneyText(it.parcel_amount)).apply {
                            setSpan(ForegroundColorSpan(Color.parseColor("#fe0000")), this.length - ParcelTextFormatter.getMoneyText(it.parcel_amount).length, this.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        // Cleared first so the previous policy label does not remain. price_policy
                        // 1 shows the weight-pricing label, 2 shows the size-pricing label, and
                        // any other value leaves it blank.
                        tvMiddle.text=""
                        if(it.price_policy==1){
                            tvMiddle.text=getString(R.string.weightPrice)
                        }
                        if(it.price_policy==2){
                            tvMiddle.text=getString(R.string.sizePrice)
                        }
                    }
                    var restrictedMessage=""
                    // Both bounds present use the message for code 4, with {0} as the min and {1}
                    // and {2} as the max. Only a max present uses code 5 with {0}. With no entry
                    // for that code in the stored "restrict_rule" profile, the notice has no text of its own.
                    if (it.min_weight!=null&&it.max_weight!=null){
                       var restrictedRuleBean: RestrictedRuleBean? =Gson().fromJson(PrefsUtils.getCustomAppProfile("restrict_rule"), RestrictedRuleBean::class.java)
                        restrictedMessage=restrictedRuleBean?.restrictedMessage?.findLast { it.code== RESTRICTED_CODE_MIN_WEIGHT}?.message ?: ""
                        // Each placeholder gets the weight divided by 1000. {1} and {2} both get
                        // the maximum.
                        restrictedMessage=restrictedMessage.replace("{0}","${it.min_weight!!/1000}")
                        restrictedMessage=restrictedMessage.replace("{1}","${it.max_weight!!/1000}")
                        restrictedMessage=restrictedMessage.replace("{2}","${it.max_weight!!/1000}")
                         showSpecialAreaNotice(restrictedMessage)
                    }else{
                         // With only a minimum, or with neither bound, no notice text is built,
                         // and the text from an earlier call stays in the view.
                         if (it.min_weight==null&&it.max_weight!=null){
                           var restrictedRuleBean: RestrictedRuleBean? =Gson().fromJson(PrefsUtils.getCustomAppProfile("restrict_rule"), RestrictedRuleBean::class.java)
                             restrictedMessage=restrictedRuleBean?.restrictedMessage?.findLast { it.code== RESTRICTED_CODE_MAX_WEIGHT}?.message ?: ""
                             restrictedMessage=restrictedMessage.replace("{0}","${it.max_weight!!/1000}")
                           showSpecialAreaNotice(restrictedMessage)
                         }
                    }
                    // Visibility follows restricted_enabled alone, whether or not a message was
                    // built above.
                    _overweight_limit.apply {
                        visibility = if(it.restricted_enabled) View.VISIBLE else View.GONE
                    }
                }
            }
        }
    }

    /**
     * Both request codes read the same "address_item_key" extra. A result other than RESULT_OK, or
     * an extra that is missing or not an AddressTableItem, keeps the earlier selection. The row
     * label is district, city, province, separated by spaces.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_RECEIVER_ADDRESS && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("address_item_key") as? AddressTableItem)?.let {
                mCollectTableItem = it
                receiverAddress.tvName.text = it.district_name + " " + it.city_name + " " + it.province_name
            }
        } else if (requestCode == REQUEST_SENDER_ADDRESS && resultCode == Activity.RESULT_OK) {
            (data?.getSerializableExtra("address_item_key") as? AddressTableItem)?.let {
                mSenderTableItem = it
                sendAddress.tvName.text = it.district_name + " " + it.city_name + " " + it.province_name
            }

        }
    }


    /**
     * Adds nothing beyond the superclass's own teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
