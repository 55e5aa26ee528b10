/*
 * Shows an on-screen number keypad and builds the typed value in a string buffer. The digit, point
 * and delete keys edit that buffer and pass its whole text to the InputListener's onContentChange.
 * The confirm key checks the buffer against the InputValidator's maxValue and checkValidate before
 * calling onCompleteInput. canInput guards each digit and the point against the decimal-place
 * limit and drops a lone leading zero. Each key press reads the current limits, validator and
 * listener, so the setters can be called at any time.
 */
package com.velmebex.widget.input

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewConfiguration
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import com.velmebex.common.widget.R
import com.velmebex.view.click.clickWithTrigger

class InputNumberView : ConstraintLayout {

    /**
     * Receives every change to the buffer; while it is null, key presses still edit the buffer
     * without reporting it.
     */
    private var listener: InputListener? = null
    /**
     * When true, a lone "0" is kept before a digit, and the point key clamps values at or above
     * maxValue instead of adding a point.
     */
    private var notNumber = false

    /**
     * Kept so that setCanInputPoint can enable or disable the point key.
     */
    private var pointInputView: TextView? = null

    private var isLongClick = false

    private var canInputPoint = true //小数输入

    /**
     * The value being typed, and the only source of the text reported to the listener.
     */
    private var inputString = StringBuilder("")

    /**
     * 整数限制长度
     */
    private var integerLength = 100

    /**
     * 小数限制长度
     */
    private var pointLength = 100

    /**
     * 最大限制
     */
    private var maxLength = 200

    /**
     * Supplies the ceiling and the final check used by the point and confirm keys.
     */
    private var inputValidator: InputValidator = DefaultInputValidator


    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    private fun notifyContentChange() {
        listener?.onContentChange(inputString.toString())
    }

    private fun init(context: Context, attrs: AttributeSet?) {
        // attachToRoot is true, so the layout's views become children of this view and the
        // findViewById calls below search them.
        val view = LayoutInflater.from(context).inflate(R.layout.number_input, this, true)
        pointInputView = view.findViewById(R.id.pointInput)

        view.findViewById<TextView>(R.id.numberZero).setOnClickListener {
            // canInput runs before the append because it may remove a lone leading zero first: "0"
            // then 7 gives "7", not "07".
            if (canInput()) {
                inputString.append(0)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberOne).setOnClickListener {
            if (canInput()) {
                inputString.append(1)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberTWo).setOnClickListener {
            if (canInput()) {
                inputString.append(2)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberThree).setOnClickListener {
            if (canInput()) {
                inputString.append(3)
                listener?.onContentChange(inputString.toString())
            }
        }
        view.findViewById<TextView>(R.id.numberFour).setOnClickListener {
            if (canInput()) {
                inputString.append(4)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberFive).setOnClickListener {
            if (canInput()) {
                inputString.append(5)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberSix).setOnClickListener {
            if (canInput()) {
                inputString.append(6)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberSeven).setOnClickListener {
            if (canInput()) {
                inputString.append(7)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberEight).setOnClickListener {
            if (canInput()) {
                inputString.append(8)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.numberNine).setOnClickListener {
            if (canInput()) {
                inputString.append(9)
                notifyContentChange()
            }
        }
        view.findViewById<TextView>(R.id.pointInput).setOnClickListener {
            // A point needs at least one digit before it, and only one point is allowed, so a
            // press on "" or "1.5" is ignored.
            if (!canInputPoint || inputString.length <= 0 || inputString.contains(".")) {
                return@setOnClickListener
            }
            if (canInput(true)) {
                // With maxValue 200000000, "200000000" or anything larger is replaced by
                // "200000000" with no point, while "199" becomes "199.".
                if (notNumber) {
                    if (inputString.toString().toDouble().compareTo(inputValidator.maxValue()) >= 0) {
                        inputString.clear()
                        inputString.append(inputValidator.maxValue().toString())
                    } else {
                        inputString.append(".")
                    }
                } else {
                    inputString.append(".")
                }
                listener?.onContentChange(inputString.toString())
            }
        }
        view.findViewById<ImageView>(R.id.deleteInput).setOnClickListener {
            // Removes only the last character; an empty buffer returns before the listener is
            // notified.
            if (inputString.length > 0)
                inputString.deleteCharAt(inputString.length - 1)
            else
                return@setOnClickListener

            listener?.onContentChange(inputString.toString())
        }
        view.findViewById<TextView>(R.id.inputOk).clickWithTrigger {
            if (inputString.isNullOrEmpty()) {
                return@clickWithTrigger
            }
            // Only values strictly above maxValue are refused, so maxValue itself passes; a
            // trailing point such as "12." parses as 12.0.
            if (inputString.toString().toDouble().compareTo(inputValidator.maxValue()) > 0) {
                Toast.makeText(
                    context,
                    String.format(
                        context.getString(R.string.the_current_package_weights_check),
                        inputValidator.maxValue().toString()
                    ), Toast.LENGTH_SHORT
                ).show()
                return@clickWithTrigger
            }
            // checkValidate is the last gate; when it returns false, the confirm press does
            // nothing more.
            if (inputValidator.checkValidate(inputString.toString())) {
                listener?.onCompleteInput(inputString.toString())
            }
        }
        // Returning true consumes the long press, so the plain delete click does not also run when
        // the finger lifts.
        view.findViewById<ImageView>(R.id.deleteInput).setOnLongClickListener {
            isLongClick = true

            val deleteView = view.findViewById<ImageView>(R.id.deleteInput)
            // The runnable deletes one character, notifies the listener, and reposts itself every
            // tap timeout while the key stays pressed, stopping on release or when the buffer is
            // empty.
            deleteView.post(object : Runnable {
                override fun run() {
                    if (!deleteView.isPressed || inputString.isEmpty())
                        return

                    inputString.deleteCharAt(inputString.length - 1)
                    listener?.onContentChange(inputString.toString())
                    deleteView.postDelayed(this, ViewConfiguration.getTapTimeout().toLong())
                }
            })
            if (inputString.isEmpty()) {

            }
            return@setOnLongClickListener true
        }
    }

    fun setCanInputPoint(inputPoint: Boolean) {
        this.canInputPoint = inputPoint
        pointInputView?.isEnabled = inputPoint
    }

    fun setIngerLength(integerLength: Int) {
        this.integerLength = integerLength
    }

    /**
     * Replaces the buffer without notifying the listener, so a preset value is not echoed back
     * through onContentChange.
     */
    fun setInputText(alreadyInput: String) {
        inputString.clear()
        inputString.append(alreadyInput)
    }

    fun setInputValidator(inputValidator: InputValidator) {
        this.inputValidator = inputValidator
    }

    fun setListener(listener: InputListener) {
        this.listener = listener
    }

    fun setMaxLength(maxLength: Int) {
        this.maxLength = maxLength
    }

    fun setNotNumber(notNumber: Boolean) {
        this.notNumber = notNumber
    }

    fun setPointLength(pointLength: Int) {
        this.pointLength = pointLength
    }

    /**
     * inputPoint is true only for the point key. Besides checking, this can change the buffer by
     * removing a lone "0" before a digit.
     */
    private fun canInput(inputPoint: Boolean = false): Boolean {
        if (pointLength == 0) {
            if (inputPoint) {
                Toast.makeText(context, context.getString(R.string.please_input_interger), Toast.LENGTH_SHORT).show()
                return false
            }
        }

        // Counts the digits after the point: with pointLength 2, "3.14" has 4 - 1 - 1 = 2, so a
        // third decimal is refused with a toast.
        if (inputString.contains(".")) {
            if (inputString.length - inputString.indexOf(".") - 1 >= pointLength) {
                Toast.makeText(context, context.getString(R.string.pointLimit), Toast.LENGTH_SHORT).show()
                return false
            }
        } else {
            if (!inputPoint && inputString.length > integerLength) {
                // the integer length does not block input
            }
        }

        if (!notNumber && inputString.toString() == "0" && !inputPoint) {
            inputString.deleteCharAt(0)
        }
        return true
    }


    interface InputListener {

        fun onOverLimit(content: String) {

        }

        fun onContentChange(content: String)

        /**
         * 确认
         */
        fun onCompleteInput(content: String)
    }

    /**
     * maxValue is the ceiling for the point and confirm keys; checkValidate adds extra rules and
     * accepts everything by default.
     */
    interface InputValidator {

        fun maxValue(): Long

        /**
         * 自定义验证
         */
        fun checkValidate(input: String): Boolean {
            return true
        }
    }
}
