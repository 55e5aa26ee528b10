/*
 * Lets the user type an order or express ID and returns it to the previous fragment as a fragment
 * result. onViewPrepared reads optional arguments to prefill "TH", swap in a restricted key
 * listener and set the title and hint, then builds the dialog and wires the listeners. initDialog
 * must run before confirm can be tapped, because the click handler uses mDialog. On confirm, empty
 * text shows the dialog; otherwise the raw text goes back under EXTRA_EXPRESS_ID with RESULT_OK
 * and the screen is popped through onBackPressed. A text watcher strips spaces as they are typed.
 */
package com.velmebex.express.bigbar

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.titlebar.TitleBar

class OrderIdInputFragment : LoggingFragment() {

    companion object {
        const val EXTRA_EXPRESS_ID = "expressid"
        const val EXTRA_IS_NO_TH = "isNoTh"
        const val EXTRA_INPUT_HINT = "inputHint"
    }

    /**
     * Both are lateinit and set only in initDialog, so reading them before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mDialog: Dialog
    lateinit var mDialogView: View

    /**
     * Limits input to ASCII letters, digits, '-' and '_'. It is installed only when the
     * "otherSymbol" argument is true.
     */
    class OrderIdKeyListener : DigitsKeyListener() {
        override fun getAcceptedChars(): CharArray {
            //创建一个含有过滤字符的数据
            return "1234567890QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm-_".toCharArray()
        }

        override fun getInputType(): Int {
            // Only the password variation flag is returned, without TYPE_CLASS_TEXT.
            return InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
    }

    //Dialog的初始化click
    private fun initDialog() {
        this.mDialog = Dialog(_mActivity, R.style.hint_null_Dialog) //初始化Dialog的样式
        this.mDialogView = View.inflate(_mActivity, R.layout.dialog_information, null) //dialog的布局
        mDialogView.findViewById<TextView>(ViewIds.tv_know)
            .setOnClickListener { //dialog知道点击事件
                mDialog.dismiss() //隐藏dialog
            }
    }

    private fun initListener() {
        requireView().findViewById<TitleBar>(ViewIds.input_order_title).back.setOnClickListener {
            hideSoftInput()
            _mActivity.onBackPressed()
        }
        requireView().findViewById<TextView>(ViewIds.tv_input_confrim).setOnClickListener {
            hideSoftInput()
            // The text is not trimmed here, but the watcher below removes spaces, so a field typed
            // as only spaces ends up empty and shows the dialog.
            if (requireView().findViewById<EditText>(ViewIds.edt_input_order).text.isEmpty()) {
                mDialog.show()
                mDialog.setContentView(mDialogView)
            } else {

                val expressId: String =
                    requireView().findViewById<EditText>(ViewIds.edt_input_order).text.toString()
                // 扔返回参数
                val result = Bundle()
                result.putString(EXTRA_EXPRESS_ID, expressId)
                // The result code and the ID bundle are set before the next line pops this
                // fragment.
                setFragmentResult(Activity.RESULT_OK, result)
                _mActivity.onBackPressed()
                hideSoftInput()
            }

        }

        requireView().findViewById<EditText>(ViewIds.edt_input_order)
            .addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(editable: Editable?) {
                    // Deleting a space fires this watcher again, until no space is left.
                    // For example, "TH 12 3" becomes "TH123".
                    if (editable != null && editable.toString().contains(" ")) {
                        val index = editable.toString().indexOf(' ')
                        editable.delete(index, index + 1)
                    }
                }
            })
    }

    override fun getLayoutRes(): Int {
        return R.layout.input_orderid
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The field is prefilled with "TH" unless EXTRA_IS_NO_TH is true. A missing bundle or a
        // missing key counts as false, so the prefix is added.
        if (arguments?.getBoolean(EXTRA_IS_NO_TH, false) != true) {
            requireView().findViewById<EditText>(ViewIds.edt_input_order).setText("TH")
        }

        if (arguments != null && arguments!!.getBoolean("otherSymbol")) {
            requireView().findViewById<EditText>(ViewIds.edt_input_order).keyListener =
                OrderIdKeyListener()
        }
        // Puts the cursor after the trimmed text, for example at position 2 after the "TH"
        // prefill, or at 0 when nothing was prefilled.
        requireView().findViewById<EditText>(ViewIds.edt_input_order)
            .setSelection(requireView().findViewById<EditText>(ViewIds.edt_input_order).text.toString().trim().length)
        showSoftInput(requireView().findViewById(ViewIds.edt_input_order))

        // A "title" argument overrides the prefill: the field is cleared, and the title becomes
        // both the title bar text and the hint.
        if (arguments != null) {
            var title: String? = null
            if (arguments != null) {
                title = arguments?.getString("title")
            }
            if (title != null) {
                requireView().findViewById<TitleBar>(ViewIds.input_order_title).tvTitle.text = title
                requireView().findViewById<EditText>(ViewIds.edt_input_order)
                    .setSelection(0)
                requireView().findViewById<EditText>(ViewIds.edt_input_order)
                    .setText("")
                requireView().findViewById<EditText>(ViewIds.edt_input_order)
                    .setHint(title)
            }
        }
        if (arguments != null) {
            var title: String? = null
            if (arguments != null) {
                title = arguments?.getString("title")
            }
            if (title != null) {
                requireView().findViewById<TitleBar>(ViewIds.input_order_title).tvTitle.text = title
            }
        }
        // This block runs after the title block, so EXTRA_INPUT_HINT wins as the hint when both
        // are given.
        if (arguments != null) {
            var inputHint: String? = null
            if (arguments != null) {
                inputHint = arguments?.getString(EXTRA_INPUT_HINT)
            }
            if (inputHint != null) {
                requireView().findViewById<EditText>(ViewIds.edt_input_order)
                    .setHint(inputHint)
            }
        }
        // The dialog is built before the listeners are attached, so mDialog is set before any
        // confirm tap.
        initDialog()
        initListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
