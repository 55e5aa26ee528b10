/*
 * A bottom-anchored dialog where the courier types a parcel weight in kilograms, which is
 * converted to grams when input completes. The dialog then closes itself and opens a SizeDialog
 * for the dimensions. It hands SizeDialog the stored old sizes, the pricing inputs and the values
 * given through the chained setters, so those setters must be called before the user finishes
 * typing. When weight and size are hidden and an earlier weight exists, the parcel rate is first
 * worked out with the old and new weights. If the results differ by at least 1000 and online
 * calculation is not on, an alert must be confirmed before going on. The final weight and sizes
 * reach the caller through DismissListener, and a matching special size template from the stored
 * courier config replaces the entered sizes.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.app.Dialog
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.CourierConfigData
import com.velmebex.express.configuration.data.SpecialSizeTemplate
import com.velmebex.express.configuration.data.Template
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.WeightData
import com.velmebex.parcel.limit.DefaultParcelLimits
import com.velmebex.parcel.limit.InputOverListener
import com.velmebex.parcel.limit.ParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.pricing.RateConstants
import com.velmebex.widget.input.InputNumberView
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.alert
import java.math.BigDecimal
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import kotlin.math.abs
import com.velmebex.express.update.R as UpdateR
import com.velmebex.parcel.R as ParcelR

/**
 * context is force-unwrapped here and again in init, so a null activity throws at construction.
 * weight is in grams and prefills the input; length, widthValue and heightValue are kept as the
 * old sizes handed to SizeDialog.
 */
class WeightInputDialog(context: Activity?, dismiss: DismissListener, typeDataId: Int? = null, weight: Int? = null, length: Int? = null, widthValue: Int? = null, heightValue: Int? = null, dialogMode: Int = 0, sizeInputChecker: ParcelLimits = DefaultParcelLimits, defaultWeight: Int = 50, style: Int = R.style.bootom_dialog, closeCallBack: CloseListener? = null, isHideWeightAndSize: Boolean = false, oldWeightData: WeightData? = null,
priceParam: Pair<ParcelRateInput, String>? = null, speedParam: String? = null, isNeedTips: Boolean = true) :  Dialog(context!!, style) {

    /**
     * onDisMiss gets the weight in grams plus the sizes. OnDismissBean has an empty default and is
     * called only when no special size template matched.
     */
    interface DismissListener {
        fun onDisMiss(weight: Int, length: Int?, width: Int?, height: Int?)
        fun OnDismissBean(weightData: WeightData) {}
    }

    private val context: Activity?
    internal var dismissListener: DismissListener?

    private val closeButton: View
    private var dialogMode: Int = 0

    private lateinit var sizeInputChecker: ParcelLimits


    private var defaultWeight = 50

    private val inputView: InputNumberView

    internal val weightView: TextView

    private val inputHint: TextView

    /**
     * maxValue turns the gram limit into whole kilograms by integer division, e.g. 30500 g gives
     * 30. checkValidate keeps the interface's default check.
     */
    private val inputValidator =   object :InputNumberView.InputValidator{
        override fun maxValue(): Long {
            return sizeInputChecker.maxWeight()/1000
        }

        override fun checkValidate(input: String):Boolean{
            return super.checkValidate(input)
        }
    }
    /**
     * Passed unchanged to SizeDialog.
     */
    internal var typeDataId: Int? = null
        private set
    //重量
    private var initialWeight: Int? = null
    //长
    internal var oldLength: Int? = null
    internal var oldWidth: Int? = null
    internal var oldHeight: Int? = null
    internal var oldWeightData: WeightData? = null
    internal var priceParam: Pair<ParcelRateInput, String>? = null
    internal var speedParam: String? = null
    internal var closeCallBack: CloseListener? = null
    internal var isHideWeightAndSize = false
    internal var isNeedTips: Boolean = true

    /**
     * Set through isSpecialCustomer. When true, the weight-difference alert offers only a
     * cancel-pickup button.
     */
    internal var isNotTrustCourier = false
    //特殊客户类型
    internal var specialCustomerType: Int? = null
    private var checkerListener: InputOverListener? = null

    /**
     * Only an explicit true skips the weight-difference alert; null and false both allow it.
     */
    private var isUseOnlineCalculate: Boolean? = null
    private var discountRule: String? = null
    private var clientId: String? = null
    /**
     * Forwarded to SizeDialog, so a dialog that cannot be closed produces a size step that cannot
     * be closed either.
     */
    private var isAllowClose: Boolean = true

    private fun initListener() {
        inputView.setListener(object :  InputNumberView.InputListener {
            override fun onContentChange(content: String){
                weightView.text = content
            }

            override fun onCompleteInput(content: String) {
                // An empty or zero weight stops here, after a toast.
                if (!checkWeightInput()) return
                (context as? SupportActivity)?.lifecycleScope?.launchWhenResumed {
                    // Kilograms text becomes rounded grams, e.g. "1.25" gives round(1250.0) =
                    // 1250.
                    val weight = if(TextUtils.isEmpty(weightView.getText())) 0 else  Math.round(weightView.getText().toString().toDouble() * 1000).toInt()
                    if(!isHideWeightAndSize){//重量小机没有隐藏，按正常流程走
                        showSizeDialog(weight)
                    }else{
                        val oldWeightDaa = oldWeightData?.weight
                        //判断是否需要根据新录入的重量来计算价格是否变化
                        if(oldWeightDaa == null || oldWeightDaa <= 0 ){//旧价格公斤数为空的情况下，直接跳过比较进入尺寸dialog
                            showSizeDialog(weight)
                        }else{
                           val isRateMoreThanThirteen = calculateWeight(oldWeightDaa,weight,context)
                            if (isRateMoreThanThirteen && isUseOnlineCalculate != true){
                                // Declared before it is built so the button listeners inside the
                                // builder can dismiss it.
                                var dialog:Dialog? = null
                                dialog = context?.alert{
                                    val view = LinearLayout.inflate(getContext(), R.layout.dialog_weight_different_tip,null)
                                    // In this mode the only path left closes both the alert and
                                    // this dialog without opening SizeDialog, so neither listener
                                    // callback fires.
                                    if (isNotTrustCourier){
                                        view.findViewById<TextView>(UpdateR.id.btn_right).visibility = View.GONE
                                        view.findViewById<TextView>(UpdateR.id.btn_left).text = context!!.resources.getString(R.string.cancel_pickup)
                                        view.findViewById<TextView>(R.id._weight_or_size_tips).text = context!!.resources.getString(R.string.please_different_parcel_return)
                                        view.findViewById<TextView>(R.id._tips).visibility = View.GONE
                                        view.findViewById<TextView>(UpdateR.id.btn_left).setOnClickListener {
                                            dialog?.dismiss()
                                            dismiss()
                                        }
                                    }else{
                                        view.findViewById<TextView>(UpdateR.id.btn_left).setOnClickListener {
                                            dialog?.dismiss()
                                            dismiss()
                                        }
                                        view.findViewById<TextView>(UpdateR.id.btn_right).setOnClickListener {
                                            dialog?.dismiss()
                                            showSizeDialog(weight)
                                        }
                                    }
                                    customView = view

                                }?.build() as? Dialog
                                dialog?.setCancelable(false)
                                dialog?.show()
                            }else{
                                showSizeDialog(weight)
                            }
                        }
                    }
                }
            }

            //显示谈框dialog
            private fun showSizeDialog(weight: Int) {
                // This dialog is dismissed first so SizeDialog replaces it rather than stacking on
                // top of it.
                dismiss()
                var sizeDialog = SizeDialog(context, object : SizeDialog.DismissListener{
                            override fun onDisMiss(length: Int?, width: Int?, height: Int?, templateId: Int?) {
                                //客户有匹配的特殊尺寸模板时，回调模板中的尺寸
                                val courierConfigData =   PrefsUtils.getAnyObject("courier_config",
                                    CourierConfigData::class.java)

                                var template_list =  courierConfigData?.special_size_template_list
                                var curTemplate : Template? = null
                                var spec_template_list_data : SpecialSizeTemplate? = null
                                // Template override needs the config, a client id set via
                                // setClientId, a template id from SizeDialog, and a template list.
                                if (courierConfigData!= null && clientId != null && templateId != null && template_list != null) {
                                    // The first element whose client_id matches and whose
                                    // templates contain templateId wins. curTemplate then holds
                                    // that element's matching template. If nothing matches, the
                                    // entered sizes are used.
                                    for (element in template_list!!) {
                                        curTemplate = element.template_list.find { it.template_id == templateId }
                                        if (element.client_id  == clientId && curTemplate != null) {
                                            spec_template_list_data  = element
                                            break
                                        }
                                    }
                                    if (spec_template_list_data != null) {
                                        // The template's sizes replace the entered ones, and
                                        // OnDismissBean is skipped because of the early return.
                                        dismissListener?.onDisMiss(weight, curTemplate!!.length, curTemplate!!.width, curTemplate!!.height)
                                        return
                                    }
                                }


                                dismissListener?.onDisMiss(weight, length, width, height)
                                // WeightData takes the values in weight, height, width, length
                                // order.
                                val data = WeightData(weight, height, width, length)
                                dismissListener?.OnDismissBean(data)
                            }
                        }, typeDataId,oldLength, oldWidth, oldHeight, sizeInputChecker = sizeInputChecker, closeCallback = closeCallBack, isHideWeightAndSize = isHideWeightAndSize, oldWeightData = oldWeightData, showPunishmentTips = isNeedTips, shipPopType = specialCustomerType,
                        clientId= clientId)
                        .setPriceParam(priceParam, speedParam)
                        .setInputWeight(weight)
                        .setDiscount(discountRule)
                        .isSpecialCustomer(isNotTrustCourier)
                        .setCheckerListener(checkerListener)
                        .setIsUserOnlineCalculate(isUseOnlineCalculate)
                        .setCloseEnable(isAllowClose)

                sizeDialog.show()
            }

            override fun onOverLimit(content: String) {

            }
        })
        // cancel() runs before the caller's OnClose.
        closeButton.setOnClickListener {
            cancel()
            if (closeCallBack != null) closeCallBack!!.OnClose()
        }
    }

    /**
     * 新旧重量计算出的重量结果相差是否不小于1000
     */
    suspend fun calculateWeight(oldWeight: Int,newWeight: Int,activityContext: Activity? = null): Boolean {
        // For these two weighingCategory values no comparison is made, so the alert never appears.
        if (priceParam ?.first?.weighingCategory == RateConstants.THREE)return false
        if (priceParam ?.first?.weighingCategory == 2)return false
        // This writes into the shared priceParam object. After both calculations it keeps
        // newWeight, and SizeDialog later receives that same object.
        priceParam?.first?.weight = oldWeight
        val rate =  RateCalculator().calcParcelRate(priceParam?.first,priceParam?.second, speedParam,  ConfigurationReader.instance().getConfigUpcountry(),discountRule)
        priceParam?.first?.weight = newWeight
        val newRate = RateCalculator().calcParcelRate(priceParam?.first,priceParam?.second, speedParam,  ConfigurationReader.instance().getConfigUpcountry(),discountRule)
        // Compares the weight fields of the two rate results. For example, 2000 against 3000
        // returns true, while 2000 against 2999 returns false.
        return abs(rate.weight!! - newRate.weight!!) >= 1000
    }

    /**
     * A non-empty text whose numeric value is not 0.0 passes. Otherwise a toast shows the maximum
     * in whole kilograms.
     */
    fun checkWeightInput(): Boolean{
        if (!weightView.text.isNullOrEmpty() && weightView.text.toString().toDouble() != 0.0) {
            return true
        }else{
            Toast.makeText(getContext(), getContext().getString(R.string.inputWeightNumber).format((sizeInputChecker.maxWeight()/1000).toString()), Toast.LENGTH_SHORT).show()

            return false
        }
    }

    /**
     * 克数转换为千克显示文本
     */
    fun getWeightText(weight: Int): String{
        if (weight == 0) return 0.toString()
        // Grams are divided by 1000 at scale 5, so 1250 gives 1.25000.
        val scale = BigDecimal(weight).setScale(5).divide(BigDecimal(1000).setScale(5), 7)
        // Locale.ROOT fixes '.' as the decimal mark so the ".00" strip works. For example, 2000
        // gives "2", 1500 stays "1.50", and 1234000 gives "1,234".
        return DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.ROOT)).format(scale).replace(".00", "")
    }

    fun isSpecialCustomer(isNotTrustCourier: Boolean) {
        this.isNotTrustCourier = isNotTrustCourier
    }

    fun isUseOnlineCalculate (isUseCalculate: Boolean?) {
        this.isUseOnlineCalculate = isUseCalculate
    }

    /**
     * 特殊客户类型
     */
    fun specialCustomerType(specialCustomerType: Int?) {
        this.specialCustomerType = specialCustomerType
    }

    fun setCheckerListener(listener: InputOverListener?):WeightInputDialog {
        checkerListener = listener
        return this
    }

    fun setClientId(clientId: String?) : WeightInputDialog{
        this.clientId =  clientId

        return this
    }

    /**
     * 设置此dialog是否启用关闭功能
     */
    fun setCloseEnable(isAllowClose:Boolean?) : WeightInputDialog {
        // Null counts as closable. The button is only ever hidden here, never shown again.
        this.isAllowClose = isAllowClose ?: true // 如果isAllowClose 为null 就默认是可关闭
        if (this.isAllowClose == false) {
            closeButton.visibility = View.GONE
        }
        return this
    }

    fun setDiscount(rule: String?){
        this.discountRule = rule
    }

    /**
     * The window attributes are changed after super.show() so the dialog sits at the bottom at
     * full width.
     */
    override fun show() {
        super.show()

        val win = getWindow()
        val params = win?.getAttributes()
        if (params != null) {
            params.gravity = Gravity.BOTTOM
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        // Removing the decor padding lets the content reach the screen edges.
        getWindow()?.getDecorView()?.setPadding(0, 0, 0, 0)
        val window = getWindow()
        if (window != null) {
            window.setAttributes(params)
        }
    }

    /**
     * Unpacks a WeightData into weight and sizes. oldWeightData, priceParam, speedParam and the
     * tips flag keep their defaults.
     */
    constructor(
        activity: Activity?,
        dismiss: DismissListener,
        typeDataId: Int?,
        weightData: WeightData?,
        dialogMode: Int = 0,
        sizeInputChecker: ParcelLimits = DefaultParcelLimits,
        defaultWeight: Int = 50,
        style: Int = R.style.bootom_dialog,
        closeCallBack: CloseListener? = null
    )
            : this(
        activity,
        dismiss,
        typeDataId,
        weightData?.weight,
        weightData?.length,
        weightData?.width,
        weightData?.height,
        dialogMode,
        sizeInputChecker,
        defaultWeight,
        style,
        closeCallBack
    )


    /**
     * Views and fields are set up first, then listeners, and only then is the dialog shown.
     * Because show() comes before setContentView, rootView is attached to an already visible
     * dialog.
     */
    init {
        this.context = context
        this.dismissListener = dismiss
        this.closeCallBack = closeCallBack
        this.dialogMode = dialogMode

        val rootView = LayoutInflater.from(context).inflate(R.layout.weight_size_view, null)
        closeButton = rootView.findViewById<ImageView>(ParcelR.id.closeInputWeight)
        
        this.sizeInputChecker = sizeInputChecker
        
        this.defaultWeight = defaultWeight
        
        inputView = rootView.findViewById<InputNumberView>(ParcelR.id.inputView)
        weightView = rootView.findViewById<TextView>(ParcelR.id.weightView)
        inputHint = rootView.findViewById<TextView>(ParcelR.id.inputHint)
        inputView.setInputValidator(inputValidator)
        // Input is capped at five characters, with two integer and two decimal digits, e.g.
        // "12.34".
        inputView.setMaxLength(5)
        inputView.setIngerLength(2)
        inputView.setPointLength(2)
        // INVISIBLE hides the tip but keeps its space in the layout.
        rootView.findViewById<TextView>(ParcelR.id.inputHint).visibility = if(isNeedTips)View.VISIBLE else View.INVISIBLE
        this.isNeedTips = isNeedTips
        this.typeDataId = typeDataId
        this.initialWeight = weight
        this.oldLength = length
        this.oldWidth = widthValue
        this.oldHeight = heightValue
        this.oldWeightData = oldWeightData
        this.priceParam = priceParam
        this.speedParam = speedParam
        this.isHideWeightAndSize = isHideWeightAndSize
        // Only a positive weight prefills both the keypad and the display.
        if(weight != null && weight > 0){
            inputView.setInputText(getWeightText(weight))
            weightView.text = getWeightText(weight)

        }

        // The hint and the tip show the maximum weight in whole kilograms.
        rootView.findViewById<TextView>(ParcelR.id.weightView).hint = context!!.getString(R.string.inputWeightNumber)
            .format((this.sizeInputChecker.maxWeight()/1000).toString())
        rootView.findViewById<TextView>(ParcelR.id.inputHint).text = context.getString(R.string.inputWeightNumber)
            .format((this.sizeInputChecker.maxWeight()/1000).toString())
        // 监听事件
        initListener()
        // 显示dialog
        show()

        // 设置内容
        setContentView(rootView)

        // Back presses and outside touches do not close the dialog. Only completing the input or
        // the close button does.
        setCancelable(false)
    }

    /**
     * Called after the close button cancels this dialog, and also passed to SizeDialog.
     */
    interface CloseListener {
        fun OnClose()
    }

}
