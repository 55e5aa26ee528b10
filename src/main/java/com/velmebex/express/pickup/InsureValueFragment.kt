/*
 * Lets the courier enter a declared goods value in whole units and returns it to the caller as a
 * fragment result in hundredths. Confirm validates the input and returns abandon=false together
 * with insure_value. The abandon button returns abandon=true, and the back button leaves without
 * setting any result here. A positive insure_value argument pre-fills the field after being
 * divided by 100.
 */
package com.velmebex.express.pickup

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import kotlinx.android.synthetic.main.insure_view.*

class InsureValueFragment : LoggingFragment() {
    companion object {
        private var insureImportCode = 333
        /**
         * The code is held in a private var, so other classes can only read it through this
         * getter.
         */
        fun getINSUREIMPORT() : Int{
            return insureImportCode
        }
    }
    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutRes(): Int {
        return R.layout.insure_view
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        tv_abandon.setOnClickListener {
            hideSoftInput()
            // RESULT_OK is used here too; callers tell abandon and confirm apart only by the
            // "abandon" flag.
            setFragmentResult(Activity.RESULT_OK, Bundle().apply {
                putBoolean("abandon",true)
            })
            _mActivity.onBackPressed()


        }

        tv_insurueback.setOnClickListener {
            hideSoftInput()
            _mActivity.onBackPressed()
        }
        insure_input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(editable: Editable?) {
                // Clearing the field resets the shown amount to the zero string; typing a value
                // does not update insure_money here.
                if (editable.toString().isEmpty()) {
                    insure_money.text = resources.getString(R.string.zero)
                }
            }
        })
        dialog_insure_confrim.setOnClickListener {
            if (TextUtils.isEmpty(insure_input.text?.trim())) {
                Toast.makeText(requireActivity(), R.string.input_goods_value, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }else if ((insure_input.text!!.toString().toLong() * 100) > 5000000){
                Toast.makeText(requireActivity(), R.string.hint_insure_value_max, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            hideSoftInput()
            setFragmentResult(Activity.RESULT_OK, Bundle().apply {
                putBoolean("abandon",false)
                // The entry is scaled to hundredths, so 250 is sent as 25000.
                putInt("insure_value",insure_input.text.toString().toInt() * 100)
            })
            _mActivity.onBackPressed()
        }
        arguments?.let {
            val insureVal = it.getInt("insure_value")
            if (insureVal > 0) {
                try {
                    // Integer division drops the remainder, so 12345 is shown as "123".
                    insure_input.text = SpannableStringBuilder((insureVal / 100).toString())
                }catch (e:Exception){}
            }
        }
    }
}
