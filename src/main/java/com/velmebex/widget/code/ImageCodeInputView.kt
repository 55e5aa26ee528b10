/*
 * Builds an image-captcha input row by inflating a layout into this LinearLayout that holds a text
 * field, a refresh prompt, a Fresco image and a refresh icon. Both constructors run init, which
 * binds the four views and copies the inputHint attribute into the field's hint. onFinishInflate
 * then lets a failed image load be retried by tapping it. showCodeView and showGetterView switch
 * between two exclusive states: the image with its refresh icon, or the text prompt alone.
 */
package com.velmebex.widget.code

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.view.SimpleDraweeView
import com.velmebex.common.widget.R
import com.velmebex.widget.input.ClearImageEditText

/**
 * 图形验证码输入框
 *
 */
class ImageCodeInputView : LinearLayout {

    lateinit var mCodeInputEditView: EditText
    lateinit var mVerifyCodeRefreshView: TextView
    lateinit var mVerifyCodeView: SimpleDraweeView
    lateinit var mRefreshCodeView: ImageView

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * Both constructors call this, and attrs may be null, in which case no inputHint is found and
     * the hint is set to null.
     */
    fun init(context: Context, attrs: AttributeSet? = null) {
        LayoutInflater.from(context).inflate(R.layout.image_code_input_layout, this, true)

        mCodeInputEditView = findViewById(R.id.codeInputEditView)
        mVerifyCodeRefreshView = findViewById(R.id.verifyCodeRefreshView)
        mVerifyCodeView = findViewById(R.id.verifyCodeView)
        mRefreshCodeView = findViewById(R.id.refreshCode)

        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CodeInputView)
        try {
            val resColor = styledAttributes.getString(R.styleable.CodeInputView_inputHint)
            // This is the same view as mCodeInputEditView, looked up again as ClearImageEditText,
            // so the assignment fails with a cast error if the layout holds another EditText type.
            val randomNumberEditText: ClearImageEditText = findViewById(R.id.codeInputEditView)
            randomNumberEditText.hint = resColor
        } finally {
            // This runs in finally so the TypedArray is returned even when setting the hint
            // throws.
            styledAttributes?.recycle()
        }
    }


    /*开启失败重试*/
    override fun onFinishInflate() {
        // setOldController keeps the controller already on the image view, so an image request set
        // earlier is kept. Tap-to-retry is only added when the view comes from XML, because
        // onFinishInflate is not called for views built in code.
        val draweeController = Fresco.newDraweeControllerBuilder().setOldController(
                findViewById<SimpleDraweeView>(R.id.verifyCodeView).controller).setTapToRetryEnabled(true).build()
        findViewById<SimpleDraweeView>(R.id.verifyCodeView).controller = draweeController
        super.onFinishInflate()
    }


    /**
     * 显示控制
     */
    fun showCodeView() {
        findViewById<TextView>(R.id.verifyCodeRefreshView).visibility = View.GONE
        findViewById<SimpleDraweeView>(R.id.verifyCodeView).visibility = View.VISIBLE
        mRefreshCodeView.visibility = View.VISIBLE
    }

    /**
     * 显示获取验证码View
     */
    fun showGetterView() {
        findViewById<TextView>(R.id.verifyCodeRefreshView).visibility = View.VISIBLE
        findViewById<SimpleDraweeView>(R.id.verifyCodeView).visibility = View.GONE
        mRefreshCodeView.visibility = View.GONE
    }
}
