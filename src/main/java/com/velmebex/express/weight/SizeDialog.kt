/*
 * Shows a bottom dialog in which a courier picks a parcel's length, width and height in one of
 * three ways: from a grid of preset envelopes and boxes, from a second preset list shown only when
 * shipPopType is 4, or by typing each dimension into one shared numeric input. The constructor
 * builds the preset lists and preselects the entry that matches the initial dimensions, first
 * through a client template in stored courier configuration and otherwise by value. It then wires
 * the listeners and shows itself. Choosing a preset or completing typed input leads to
 * dismissWithSize, which waits until the host activity is resumed and then reports the size
 * through DismissListener. When weight and size are hidden and an old size exists, calculateWeight
 * compares billed weights first, and a confirmation alert can stand between the choice and the
 * callback.
 */
package com.velmebex.express.weight

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.data.CourierConfigData
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.WeightData
import com.velmebex.express.weight.adapter.BaseItem
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.DialogAdapter
import com.velmebex.express.weight.adapter.EnvelopBean
import com.velmebex.express.weight.adapter.SizeBean
import com.velmebex.express.weight.adapter.SizeTextBean
import com.velmebex.express.weight.adapter.SubTitleBean
import com.velmebex.express.weight.adapter.TitleBean
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.parcel.limit.InputOverListener
import com.velmebex.parcel.limit.ParcelLimits
import com.velmebex.pricing.ParcelRateInput
import com.velmebex.pricing.RateCalculator
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.input.InputNumberView
import me.yokeyword.fragmentation.SupportActivity
import org.jetbrains.anko.alert

/**
 * Preset items carry their own dimensions and ids. Typed dimensions are held as the text of the
 * three radio buttons, which act both as tabs and as storage for the entered values.
 */
class SizeDialog : Dialog {
    private val closeView: View

    /**
     * Top-level mode switch. Its checked button decides which is visible: the default preset grid,
     * the second preset list with its search box, or the typed-dimension controls.
     */
    private val weightSizeGroup: RadioGroup
    /**
     * Picks which dimension the shared input edits. The checked id also selects the validator
     * maximum and the limit shown in the size tips.
     */
    private val sizeRadioGroup: RadioGroup
    private val lengthView: RadioButton
    private val widthView: RadioButton
    private val heightView: RadioButton

    /**
     * One numeric field shared by all three dimensions. onContentChange copies each edit into the
     * text of the checked radio button.
     */
    private val inputView: InputNumberView
    lateinit var mContentView: View
    private val activity: Activity

    /**
     * Supplies the per-dimension maxima, the maximum sum of the three dimensions and the trusted
     * flag used in the small-total check.
     */
    private var sizeInputChecker: ParcelLimits
    /**
     * Told when typed dimensions exceed the maximum sum. While it is null, oversize input is
     * dropped without any message.
     */
    private var sizeInputCheckerListener: InputOverListener? = null

    private var length : Int? = null
    private var height: Int? = null
    private var width: Int? = null
    private var isCloseEnable :Boolean = true
    /**
     * Previous weight and dimensions. A previous length above 0 turns on the billed-weight
     * comparison in dismissWithSize, and calculateWeight uses these values for the second rate
     * calculation.
     */
    private var oldWeightData: WeightData? = null
    /**
     * Validator maximum used only when no dimension radio button is checked. The
     * dimension-specific maxima come from sizeInputChecker.
     */
    private var maxLength: Int = 100
    /** 是否隐藏重量尺寸 */
    private var isHideWeightAndSize = false
    /** 是否是不可信的快递员 */
    private var isNotTrustCourier  = false

    private var dismissListener: DismissListener? = null
    private var closeCallback: WeightInputDialog.CloseListener? = null
    /**
     * One adapter serves both preset lists. Mode switches and the search button replace its data
     * rather than creating a new adapter.
     */
    private var sizeAdapter: DialogAdapter? = null
    /**
     * Item order for the default grid. Position 0 is a title that HeaderSpanLookup stretches
     * across both columns. Positions 1 and 2 are the envelopes, which are removed when typeDataId
     * is 10 or 11.
     */
    private var sizeList: MutableList<BaseItem>? = null
    private var shipPopType: Int? = null
    /**
     * Stays null unless shipPopType is 4. The search button treats null as no match and shows a
     * toast.
     */
    private var shipPopSizeList: List<SizeTextBean>? = null
    private var typeDataId : Int? = null
    private var speedParam: String? = null
    /**
     * A rate input plus a string passed as the second argument to calcParcelRate. calculateWeight
     * mutates the rate input object in place.
     */
    private var priceParam: Pair<ParcelRateInput, String>? = null
    private var discountRule: String? = null

    /** 重量 */
    private var inputWeight: Int? = null

    /**
     * Only the value true skips the billed-weight comparison; null and false both allow it.
     */
    private var isUseOnlineCalculate: Boolean? = null

    /**
     * Key for finding this client's special size templates in the stored courier configuration.
     */
    private var clientId: String? = null

    /**
     * Convenience form that unpacks WeightData into separate length, width and height. The later
     * options (hidden weight, old weight data, punishment tips, shipPopType, online calculation
     * and client id) keep their defaults.
     */
    constructor(
        activity: Activity?,
        dismiss: DismissListener,
        /** 包类型 */
        typeDataId: Int? = null,
        /** 控件初始的长宽高尺寸 */
        weightData: WeightData,
        /** 未选中长宽高时输入框允许的最大值 */
        maxLength: Int = 100,
        /** 大小尺寸限制 */
        sizeInputChecker: ParcelLimits,
        themeResId: Int = R.style.bootom_dialog,
        closeCallback: WeightInputDialog.CloseListener? = null,
    ):this(
        activity,
        dismiss,
        typeDataId,
        weightData.length,
        weightData.width,
        weightData.height,
        maxLength,
        sizeInputChecker,
        themeResId,
        closeCallback
    )


    /**
     * Builds the dialog and shows it immediately, so callers receive it already on screen and
     * their chained setters run after show(). context must be non-null, because the super call
     * applies !! to it.
     */
    constructor(
        context: Activity?,
        dismiss: DismissListener,
        /** 包类型 */
        typeDataId: Int? = null,
        /** 控件初始的长宽高尺寸 */
        length: Int? = null,
        width: Int? = null,
        height: Int? = null,
        /** 未选中长宽高时输入框允许的最大值 */
        maxLength: Int = 100,
        /** 大小尺寸限制 */
        sizeInputChecker: ParcelLimits,
        themeResId: Int = R.style.bootom_dialog,
        closeCallback: WeightInputDialog.CloseListener? = null,
        /** 是否隐藏重量尺寸 */
        isHideWeightAndSize: Boolean = false,
        /** 上一次旧的重量信息 */
        oldWeightData: WeightData? = null,
        /** 是否显示处罚提示 */
        showPunishmentTips: Boolean = true,
        /** 为 4 时显示 shippop 尺寸选项 */
        shipPopType: Int? = null,
        isUseOnlineCalculate: Boolean? = null,
        clientId: String? = null
    ) : super(context!!, themeResId) {
        mContentView = LayoutInflater.from(context).inflate(R.layout.size_dialog, null)
        this@SizeDialog.activity = context!!
        this@SizeDialog.typeDataId = typeDataId
        this@SizeDialog.isHideWeightAndSize = isHideWeightAndSize
        this@SizeDialog.length = length
        this@SizeDialog.width = width
        this@SizeDialog.height = height
        this@SizeDialog.oldWeightData = oldWeightData
        this@SizeDialog.dismissListener = dismiss
        this@SizeDialog.closeCallback = closeCallback
        weightSizeGroup = mContentView.findViewById(ViewIds.groupWeightSize)
        closeView = mContentView.findViewById<ImageView>(ViewIds.closeInputWeight)
        this@SizeDialog.maxLength = maxLength
        this@SizeDialog.clientId = clientId
        this@SizeDialog.sizeInputChecker = sizeInputChecker
        sizeRadioGroup = mContentView.findViewById(ViewIds.sizeGroup)
        lengthView = mContentView.findViewById(ViewIds.lengthView)
        widthView = mContentView.findViewById(ViewIds.widthView)
        heightView = mContentView.findViewById(ViewIds.heightView)
        inputView = mContentView.findViewById(ViewIds.inputView)
        inputView.setMaxLength(5)
        mContentView.findViewById<TextView>(ViewIds._punishment_tips).visibility =
            if (showPunishmentTips) View.VISIBLE else View.INVISIBLE
        this@SizeDialog.shipPopType = shipPopType
        // The maximum follows the currently checked dimension, so switching the dimension tab
        // changes the allowed value without replacing the validator.
        inputView.setInputValidator(object : InputNumberView.InputValidator {
            override fun maxValue(): Long {
                return when (sizeRadioGroup.checkedRadioButtonId) {
                    lengthView.id -> this@SizeDialog.sizeInputChecker.maxLength()
                    widthView.id -> this@SizeDialog.sizeInputChecker.maxWidth()
                    heightView.id -> this@SizeDialog.sizeInputChecker.maxHeight()
                    else -> this@SizeDialog.maxLength.toLong()
                }
            }
        })
        inputView.setIngerLength(3)
        inputView.setPointLength(0)
        // Each SizeBean carries three dimensions, a drawable, a checked flag and an id. The
        // envelopes use ids 0 and 1 and the boxes use 2 to 19. Template matching and
        // DismissListener both use these ids.
        sizeList = mutableListOf<BaseItem>(
            TitleBean(activity.getString(R.string.envelop)),
            EnvelopBean(R.drawable.plastic, activity.getString(R.string.a4_envelop), false, id = 0),
            EnvelopBean(R.drawable.suliaodai, activity.getString(R.string.a3_a4_envelop), false, id = 1),
            SubTitleBean(activity.getString(R.string.falsh_packing)),
            SubTitleBean(activity.getString(R.string.other_packing)),
            SizeBean(14, 20, 6, R.drawable.mini, false, 2),
            SizeBean(10, 14, 6, R.drawable.pack_00, false, 3),
            SizeBean(20, 30, 10, R.drawable.pack_ss, false, 4),
            SizeBean(11, 17, 6, R.drawable.pack_0, false, 5),
            SizeBean(24, 37, 14, R.drawable.pack_s_plus, false, 6),
            SizeBean(11, 17, 12, R.drawable.pack_04, false, 7),
            SizeBean(27, 43, 20, R.drawable.pack_mm, false, 8),
            SizeBean(14, 20, 6, R.drawable.pack_a, false, 9),
            SizeBean(35, 45, 25, R.drawable.pack_m, false, 10),
            SizeBean(17, 25, 9, R.drawable.pack_b, false, 11),
            SizeBean(40, 50, 30, R.drawable.pack_l, false, 12),
            SizeBean(20, 30, 11, R.drawable.pack_c, false, 13),
            SubTitleBean(""),
            SizeBean(22, 35, 14, R.drawable.pack_d, false, 14),
            SubTitleBean(""),
            SizeBean(24, 40, 17, R.drawable.pack_e, false, 15),
            SubTitleBean(""),
            SizeBean(30, 45, 20, R.drawable.pack_f, false, 16),
            SubTitleBean(""),
            SizeBean(13, 17, 7, R.drawable.pack_aa, false, 17),
            SubTitleBean(""),
            SizeBean(14, 20, 12, R.drawable.pack_2a, false, 18),
            SubTitleBean(""),
            SizeBean(17, 25, 18, R.drawable.pack_2b, false, 19)
        )
        // Blanks the envelope title and drops both envelopes. Removing index 1 twice works
        // because, after the first removal, the second envelope shifts down into index 1.
        // Afterwards sizeList[1] is a SubTitleBean, so the later 1×1×1 envelope check finds no
        // envelope.
        if (this@SizeDialog.typeDataId == 10 || this@SizeDialog.typeDataId == 11) {
            (sizeList!![0] as TitleBean).title = ""
            sizeList!!.removeAt(1)
            sizeList!!.removeAt(1)
        }
        // Without shipPopType 4 the second preset mode is unreachable: its radio button is gone
        // and shipPopSizeList stays null.
        if (this@SizeDialog.shipPopType != 4) {
            mContentView.findViewById<RadioButton>(ViewIds.shippop_model).visibility = View.GONE
        } else {
            mContentView.findViewById<RadioButton>(ViewIds.shippop_model).visibility = View.VISIBLE
            // Each entry has a label that the search button filters on, plus three dimensions.
            // Unlike the default grid these entries carry no id, so choosing one reports a null
            // id.
            shipPopSizeList = listOf(
                SizeTextBean("A(\u0e01)", 14, 20, 6, false),
                SizeTextBean("AA", 13, 17, 7, false),
                SizeTextBean("2A(A+6)", 14, 19, 12, false),
                SizeTextBean("B(\u0e02)", 17, 25, 9, false),
                SizeTextBean("2B", 17, 25, 18, false),
                SizeTextBean("(B+7)", 17, 25, 16, false),
                SizeTextBean("C(\u0e04)", 20, 30, 11, false),
                SizeTextBean("CD", 15, 15, 15, false),
                SizeTextBean("C+8", 20, 30, 19, false),
                SizeTextBean("2C(C+9)", 20, 30, 22, false),
                SizeTextBean("D(\u0e07)", 22, 35, 14, false),
                SizeTextBean("D7", 22, 35, 9, false),
                SizeTextBean("D-7", 22, 35, 7, false),
                SizeTextBean("D+9", 22, 35, 25, false),
                SizeTextBean("E(\u0e08)", 24, 40, 17, false),
                SizeTextBean("E-7", 24, 40, 10, false),
                SizeTextBean("2E", 24, 40, 34, false),
                SizeTextBean("\u0e09", 30, 45, 22, false),
                SizeTextBean("F(\u0e09)", 30, 45, 20, false),
                SizeTextBean("F-10", 30, 45, 10, false),
                SizeTextBean(
                    "F(\u0e40\u0e25\u0e47\u0e01)/(\u0e01\u0e25\u0e48\u0e2d\u0e07\u0e40\u0e1a\u0e2d\u0e23\u0e4c 2)",
                    31, 36, 13, false
                ),
                SizeTextBean("F(\u0e43\u0e2b\u0e0d\u0e48)", 32, 48, 30, false),
                SizeTextBean("G(\u0e01\u0e25\u0e48\u0e2d\u0e07\u0e40\u0e1a\u0e2d\u0e23\u0e4c 3)", 31, 36, 26, false),
                SizeTextBean("H", 41, 45, 35, false),
                SizeTextBean("M", 27, 43, 20, false),
                SizeTextBean("M+", 35, 45, 25, false),
                SizeTextBean("I", 45, 55, 40, false),
                SizeTextBean("L", 40, 50, 30, false),
                SizeTextBean("0", 11, 17, 6, false),
                SizeTextBean("00(AAA)", 10, 14, 6, false),
                SizeTextBean("\u0e01\u0e25\u0e48\u0e2d\u0e07\u0e40\u0e1a\u0e2d\u0e23\u0e4c 1", 30, 100, 30, false),
                SizeTextBean("\u0e01\u0e25\u0e48\u0e2d\u0e07\u0e40\u0e1a\u0e2d\u0e23\u0e4c 4", 55, 100, 50, false)
            )
        }
        // 按客户的特殊尺寸模板查找与初始长宽高一致的模板 id
        val courierConfig = PrefsUtils.getAnyObject("courier_config", CourierConfigData::class.java)
        // Stays null unless all of these exist: a stored configuration, a client id, a non-empty
        // template list, an entry for this client, and a template whose height, length and width
        // all match.
        var templateId: Int? = null
        if (courierConfig != null && this@SizeDialog.clientId != null && courierConfig.special_size_template_list != null
            && courierConfig.special_size_template_list!!.isNotEmpty()
        ) {
            // Only the first entry for this client is searched, even if later entries share the
            // client id.
            courierConfig.special_size_template_list!!.firstOrNull { it.client_id == this@SizeDialog.clientId }
                ?.let { specialSizeTemplate ->
                    templateId = specialSizeTemplate.template_list.firstOrNull {
                        // Compares against the constructor's initial dimensions, not the fields,
                        // and requires all three to be equal.
                        it.height == height && it.length == length && it.width == width
                    }?.template_id
                }
        }
        // A matched template id takes priority over matching by value. The grid item with that id,
        // whether envelope or box, is marked checked.
        if (templateId != null) {
            sizeList!!.firstOrNull {
                val envelop = it as? EnvelopBean
                val size = it as? SizeBean
                (envelop != null && envelop.id == templateId) || (size != null && size.id == templateId)
            }?.let {
                (it as? EnvelopBean)?.isChecked = true
                (it as? SizeBean)?.isChecked = true
            }
        } else if (length != null && height != null && width != null) {
            // Dimensions of exactly 1, 1 and 1 check the first envelope, but only while
            // sizeList[1] is still an envelope.
            if (length == 1 && height == 1 && width == 1 && (sizeList!![1] as? EnvelopBean) != null) {
                (sizeList!![1] as EnvelopBean).isChecked = true
            } else {
                // Probe for contains and indexOf, built from the initial dimensions with drawable
                // 0, unchecked and a null id. Whether a grid item counts as a match depends on
                // SizeBean's equality.
                val sizeBean = SizeBean(width, length, height, 0, false, null)
                if (sizeList!!.contains(sizeBean)) {
                    (sizeList!![sizeList!!.indexOf(sizeBean)] as SizeBean).isChecked = true
                }
                // If the second list holds an equal entry, that entry is checked. Otherwise the
                // values go into the three dimension buttons and the width is loaded into the
                // input, so typed mode opens prefilled. This also runs when shipPopSizeList is
                // null, even if a default grid item was just checked.
                val sizeTextBean = SizeTextBean("", width, length, height, false)
                if (shipPopSizeList != null && shipPopSizeList!!.contains(sizeTextBean)) {
                    shipPopSizeList!![shipPopSizeList!!.indexOf(sizeTextBean)].isChecked = true
                } else {
                    lengthView.text = length.toString()
                    heightView.text = height.toString()
                    widthView.text = width.toString()
                    widthView.isChecked = true
                    inputView.setInputText(width.toString())
                }
            }
        }
        // Two-column grid whose first row spans both columns.
        setupRecyclerLayout(mContentView, activity)
        // Titles and other item types fail all three casts in the click handler and are ignored.
        // Only presets close the dialog.
        sizeAdapter = DialogAdapter().apply {
            updateData(sizeList!!)
            setOnItemClickListener(object : BaseItemAdapter.OnItemClickListener<BaseItem> {
                override fun onItemClick(item: BaseItem, position: Int) {
                    (item as? SizeBean)?.let {
                        dismissWithSize(it.length, it.width, it.height, it.id)
                    }
                    (item as? EnvelopBean)?.let {
                        dismissWithSize(it.length, it.width, it.height, it.id)
                    }
                    (item as? SizeTextBean)?.let {
                        // Entries from the second list have no id, so DismissListener receives
                        // null for it.
                        dismissWithSize(it.length, it.width, it.height)
                    }
                }
            })
        }
        mContentView.findViewById<RecyclerView>(ViewIds._recycler).adapter = sizeAdapter
        // Listeners are bound before the radio buttons are checked at the end of the constructor,
        // so those checks already fire updateInputHint.
        bindListeners()
        // The overridden show() pins the window to the bottom at full width. The content view is
        // set right after.
        show()
        setContentView(mContentView)
        // The back key and outside touches no longer cancel the dialog. The close icon calls
        // cancel() itself, which still works.
        setCancelable(false)
        // Checking length and then width in the same RadioGroup leaves width checked. Each change
        // fires updateInputHint, so the input ends up showing the width text and the width limit.
        lengthView.isChecked = true
        widthView.isChecked = true
    }

    /**
     * Gives the RecyclerView a fresh two-column grid manager on each call. With useHeaderSpan
     * false every item is one column wide, which is how the second preset list is laid out.
     */
    private fun setupRecyclerLayout(
        view: View,
        activity: Activity,
        useHeaderSpan: Boolean = true
    ) {
        val recyclerView = view.findViewById<RecyclerView>(ViewIds._recycler)
        val gridLayoutManager = GridLayoutManager(activity, 2)
        if (useHeaderSpan) {
            gridLayoutManager.spanSizeLookup = HeaderSpanLookup()
        }
        recyclerView.layoutManager = gridLayoutManager
    }

    /**
     * Wires five things: mode switching, dimension switching, typed input completion, the close
     * icon and the search button. It needs sizeAdapter already assigned, because the mode listener
     * updates it.
     */
    private fun bindListeners() {
        // Each mode shows its own views and hides the rest. In both preset modes the punishment
        // tips become visible, whatever showPunishmentTips was passed.
        weightSizeGroup.setOnCheckedChangeListener { _, checkedId ->
            if (checkedId == findViewById<RadioButton>(ViewIds.model).id) {//按货物种类
                findViewById<RecyclerView>(ViewIds._recycler).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds._punishment_tips).visibility = View.VISIBLE
                findViewById<RadioGroup>(ViewIds.sizeGroup).visibility = View.GONE
                findViewById<InputNumberView>(ViewIds.inputView).visibility = View.GONE
                findViewById<TextView>(ViewIds._size_tips).visibility = View.GONE
                findViewById<Group>(ViewIds._shippop_group).visibility = View.GONE
                // Restores the full default list, which undoes any search filter applied in the
                // second preset mode, and puts the header span back.
                sizeAdapter?.updateData(sizeList!!)

                setupRecyclerLayout(mContentView, activity)

            } else if (checkedId == findViewById<RadioButton>(ViewIds.shippop_model).id) {//ShipPop按货物类型
                findViewById<RecyclerView>(ViewIds._recycler).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds._punishment_tips).visibility = View.VISIBLE
                findViewById<Group>(ViewIds._shippop_group).visibility = View.VISIBLE
                findViewById<RadioGroup>(ViewIds.sizeGroup).visibility = View.GONE
                findViewById<InputNumberView>(ViewIds.inputView).visibility = View.GONE
                findViewById<TextView>(ViewIds._size_tips).visibility = View.GONE
                // The !! holds because this button is visible only when shipPopSizeList was built.
                sizeAdapter?.updateData(shipPopSizeList!!)
                setupRecyclerLayout(mContentView, activity, false)

            } else if (checkedId == findViewById<RadioButton>(ViewIds.number).id) {///按体积
                // Typed mode only swaps visibility. The grid data and the checked preset stay as
                // they were.
                findViewById<RecyclerView>(ViewIds._recycler).visibility = View.GONE
                findViewById<TextView>(ViewIds._punishment_tips).visibility = View.GONE
                findViewById<Group>(ViewIds._shippop_group).visibility = View.GONE
                findViewById<RadioGroup>(ViewIds.sizeGroup).visibility = View.VISIBLE
                findViewById<InputNumberView>(ViewIds.inputView).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds._size_tips).visibility = View.VISIBLE

            }
        }
        sizeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            updateInputHint(checkedId)
        }
        inputView.setListener(object : InputNumberView.InputListener {
            override fun onCompleteInput(content: String) {
                // Each dimension must be non-empty and not exactly "0" before any sum check runs.
                if (!validateInputs()) {
                    return
                }

                // After validateInputs passes, all three texts are non-empty, so this guard lets
                // the values be parsed with toInt.
                var length = 0
                var width = 0
                var height = 0
                if (!lengthView.text.isNullOrEmpty() && !widthView.text.isNullOrEmpty() && !heightView.text.isNullOrEmpty()) {
                    length = lengthView.text.toString().toInt()
                    width = widthView.text.toString().toInt()
                    height = heightView.text.toString().toInt()
                }
                // Over the sum limit, the listener is told and the dialog stays open. Example:
                // with a maximum sum of 150, typing 60, 50 and 45 gives 155 and stops here.
                if (length != 0 && width != 0 && length + width + height > sizeInputChecker.maxSumOfLWH()) {
                    sizeInputCheckerListener?.sizeInputOver()
                    return
                }
                if (length != 0 && width != 0 && length + width + height > sizeInputChecker.maxSumOfLWH()) {
                    Toast.makeText(
                        context,
                        String.format(
                            context.getString(R.string.sizeOutTotalLimit),
                            sizeInputChecker.maxSumOfLWH()
                        ), Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                // When typeDataId is 10 or 11, a total below 4 is refused unless the checker
                // reports trusted mode. All three values are cleared so they must be typed again.
                // Example: 1 + 1 + 1 = 3 is refused, while 1 + 1 + 2 = 4 passes.
                if (typeDataId ==10 || typeDataId == 11){
                    val isBelowMinimum = (length + width + height) < 4
                    if (isBelowMinimum && !sizeInputChecker.isTrustedEnable()){
                        Toast.makeText(context, context.getString(R.string.type_fruit_size_limit), Toast.LENGTH_SHORT).show()
                        lengthView.text = ""
                        widthView.text = ""
                        heightView.text = ""
                        return
                    }
                }

                // Typed sizes are reported with a null id.
                dismissWithSize(length,width,height)
            }

            override fun onOverLimit(content: String) {
            }

            // Copies each change into the checked dimension button, so every button keeps the last
            // value typed while it was checked.
            override fun onContentChange(content: String) {
                val checkedId = sizeRadioGroup.checkedRadioButtonId

                if (checkedId == lengthView.id) {
                    lengthView.text = content
                } else if (checkedId == widthView.id) {

                    widthView.text = content
                } else if (checkedId == heightView.id) {

                    heightView.text = content
                }
            }

        })


        // Closes without reporting any size to DismissListener and notifies closeCallback instead.
        closeView.setOnClickListener {
            cancel()
            closeCallback?.OnClose()
        }
        // Keeps second-list entries whose title contains the trimmed search text, ignoring case.
        // Empty search text matches every entry. When nothing matches, the grid keeps its current
        // data and only a toast appears.
        mContentView.findViewById<Button>(ViewIds._confirm).setOnClickListener {
            val listSearch = shipPopSizeList?.filter {
                it.title.contains(findViewById<ClearImageEditText>(ViewIds._filter_size_search).text.toString().trim(),true)
            }
            if (listSearch.isNullOrEmpty()){
                Toast.makeText(activity,context.getString(R.string.dont_have_this_size_category),Toast.LENGTH_SHORT).show()
            }else {
                sizeAdapter?.updateData(listSearch)
            }
        }
    }

    /** 分别按新尺寸和旧重量信息计算计费重量，两者相差达到 1000 时返回 true */
    suspend fun calculateWeight(length: Int, width: Int, height: Int): Boolean {
        // With no priceParam, every assignment below is skipped by the safe calls and
        // calcParcelRate receives a null rate input.
        val rateInput = priceParam?.first
        // Weighing category 1 returns false, so dismissWithSize reports the new size without
        // asking.
        if (rateInput?.weighingCategory == 1) {
            return false
        }
        // The same rate input object is filled first with the current weight and new dimensions,
        // then with the old values. It is left holding the old values afterwards.
        rateInput?.weight = inputWeight
        rateInput?.length = length
        rateInput?.width = width
        rateInput?.height = height
        val returnDate = RateCalculator().calcParcelRate(
            rateInput,
            priceParam?.second,
            speedParam,
            ConfigurationReader.instance().getConfigUpcountry(),
            discountRule
        )
        rateInput?.weight = oldWeightData?.weight
        rateInput?.length = oldWeightData?.length
        rateInput?.width = oldWeightData?.width
        rateInput?.height = oldWeightData?.height
        val returnDate2 = RateCalculator().calcParcelRate(
            rateInput,
            priceParam?.second,
            speedParam,
            ConfigurationReader.instance().getConfigUpcountry(),
            discountRule
        )
        // Example: billed weights of 2500 and 1200 differ by 1300, so the result is true and the
        // alert appears. Weights of 2500 and 1800 differ by 700, and the size is reported
        // directly. The second weight must not be null, because of the !!.
        return Math.abs(returnDate.weight - returnDate2.weight!!) >= 1000
    }
    /** 设置是否 isSpecialCustomer 信息 */
    fun isSpecialCustomer(specialCustomer: Boolean) :SizeDialog {
        // Stored as isNotTrustCourier. When true, the weight-difference alert offers only a
        // cancel-pickup button.
        this.isNotTrustCourier = specialCustomer
        return this
    }

    /** 设置超出限制的监听 */
    fun setCheckerListener(listener : InputOverListener?):SizeDialog {
        // Chainable. Passing null leaves oversize typed input rejected silently.
        this.sizeInputCheckerListener = listener
        return  this
    }

    /** 是否允许关闭*/
    fun setCloseEnable(isAllowClose: Boolean?): SizeDialog {
        // Null counts as allowed. Passing true never shows a close icon that is already hidden.
        val newVal = isAllowClose ?: true
        this.isCloseEnable = newVal
        if (!newVal) {
            closeView.visibility = View.GONE
        }
        return this
    }

    /** 设置折扣规则 */
    fun setDiscount(rule: String?): SizeDialog {
        // Passed as the last argument of both calcParcelRate calls in calculateWeight.
        this.discountRule = rule
        return this
    }

    /** 设置重量 */
    fun setInputWeight(inputWeight: Int): SizeDialog {
        // Only the new-size rate calculation uses this weight; the old-size calculation uses
        // oldWeightData.weight.
        this.inputWeight = inputWeight
        return this
    }

    /** 设置是否使用api计算方式 */
    fun setIsUserOnlineCalculate(isUserOnlineCalculate:Boolean?): SizeDialog {
        this.isUseOnlineCalculate = isUserOnlineCalculate
        return this
    }

    /**
     * @param priceParam 计算计费重量时使用的参数
     * @param speedParam 配合 priceParam 传递给 [RateCalculator.calcParcelRate]
     */
    fun setPriceParam(
        priceParam: Pair<ParcelRateInput, String>?,
        speedParam: String?
    ): SizeDialog {
        // Both values must be set before a size is chosen, because calculateWeight reads them at
        // that moment.
        this.priceParam = priceParam
        this.speedParam = speedParam
        return this
    }

    /**
     * Each call pins the window to the bottom edge at full width and content height. It also
     * removes decor padding so the sheet reaches the screen edges.
     */
    override fun show() {
        super.show()
        val window = this.window
        val params = window?.attributes
        if (params != null) {
            params.gravity = Gravity.BOTTOM
            params.width = WindowManager.LayoutParams.MATCH_PARENT
            params.height = WindowManager.LayoutParams.WRAP_CONTENT
        }
        this.window?.decorView?.setPadding(0, 0, 0, 0)
        // Reassigning the attributes is what makes the window apply the edited gravity and size.
        window?.attributes = params
    }

    /** 页面 resumed 时回调尺寸并关闭弹窗；尺寸导致计费重量变化时先弹出提示框 */
    private fun dismissWithSize(
        length: Int,
        width: Int,
        height: Int,
        id: Int? = null
    ) {
        (activity as? SupportActivity)?.lifecycleScope?.launchWhenResumed {
            // Runs inside launchWhenResumed, so a choice made while the activity is paused is
            // delivered on resume. If the activity is not a SupportActivity, nothing is launched
            // and the dialog stays open.
            if (isHideWeightAndSize) {
                // The comparison runs only when the old length is above 0 and online calculation
                // is not true. Otherwise the size is reported at once.
                if ((oldWeightData?.length ?: 0) > 0 && isUseOnlineCalculate !=true) {
                    //尺寸改变了
                    if (calculateWeight(length, width, height)) {
                        // Declared before the builder so the button handlers inside it can close
                        // the alert they belong to.
                        var alertDialog: Dialog? = null

                        alertDialog = activity.alert {
                            val view = LinearLayout.inflate(
                                context,
                                R.layout.dialog_weight_different_tip,
                                null
                            )
                            // For an untrusted courier, only the left button remains and it is
                            // relabelled to cancel pickup. It closes both dialogs without calling
                            // DismissListener, so the new size is not reported.
                            if (isNotTrustCourier) {
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_right).visibility =
                                    View.GONE
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_left).text =
                                    activity.resources.getString(R.string.cancel_pickup)
                                view.findViewById<TextView>(R.id._weight_or_size_tips).text =
                                    activity.resources.getString(R.string.please_different_parcel_return)
                                view.findViewById<TextView>(R.id._tips).visibility = View.GONE
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_left)
                                    .setOnClickListener {
                                        alertDialog?.dismiss()
                                        this@SizeDialog.dismiss()
                                    }
                            } else {
                                // The left button closes only the alert, which leaves the size
                                // dialog open for another choice. The right button reports the
                                // size and closes both dialogs.
                                view.findViewById<TextView>(R.id._weight_or_size_tips).text =
                                    context.getString(R.string.size_different_tips)
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_left)
                                    .setOnClickListener {
                                        alertDialog?.dismiss()
                                    }
                                view.findViewById<TextView>(com.velmebex.express.update.R.id.btn_right)
                                    .clickWithTrigger {
                                        dismissListener?.onDisMiss(length, width, height, id)
                                        alertDialog?.dismiss()
                                        this@SizeDialog.dismiss()
                                    }

                            }
                            customView = view
                        }.build() as? Dialog
                        alertDialog?.show()
                    } else {
                        // The billed weight did not change by 1000 or more, so the size is
                        // reported and the dialog closes.
                        dismissListener?.onDisMiss(length, width, height, id)
                        dismiss()
                    }

                }else {
                    dismissListener?.onDisMiss(length, width, height, id)
                    dismiss()
                }
            } else {
                dismissListener?.onDisMiss(length, width, height, id)
                dismiss()
            }
        }
    }

    /**
     * Checks length, then width, then height, and stops at the first failure, so at most one toast
     * is shown per attempt.
     */
    private fun validateInputs(): Boolean {
        if (lengthView.text.isNullOrEmpty() || lengthView.text.toString() == "0") {
            Toast.makeText(context, context.getString(R.string.inputLengthNumber), Toast.LENGTH_SHORT)
                .show()
            return false
        }
        if (widthView.text.isNullOrEmpty() || widthView.text.toString() == "0") {
            Toast.makeText(context, context.getString(R.string.inputWidthNumber), Toast.LENGTH_SHORT)
                .show()
            return false
        }
        if (heightView.text.isNullOrEmpty() || heightView.text.toString() == "0") {
            Toast.makeText(context, context.getString(R.string.inputHeightNumber), Toast.LENGTH_SHORT)
                .show()
            return false
        }
        return true
    }

    /**
     * Loads the newly checked dimension's stored text into the shared input. It also rewrites the
     * tips with that dimension's maximum and the maximum sum. Any other id changes nothing.
     */
    private fun updateInputHint(checkedId: Int) {
        var text = ""
        when (checkedId) {
            lengthView.id -> {
                val textLength = lengthView.text?.trim()
                if (!lengthView.text.isNullOrEmpty()) {
                    text = textLength.toString()
                }
                inputView.setInputText(text)
                findViewById<TextView>(ViewIds._size_tips).text = String.format(
                    context.getString(R.string.sizeInputLimit),
                    sizeInputChecker.maxLength(),
                    sizeInputChecker.maxSumOfLWH(),
                )
            }
            widthView.id -> {
                if (!widthView.text.isNullOrEmpty()) {
                    text = widthView.text.toString().trim()
                }
                inputView.setInputText(text)
                findViewById<TextView>(ViewIds._size_tips).text = String.format(
                    context.getString(R.string.sizeInputLimit),
                    sizeInputChecker.maxWidth(),
                    sizeInputChecker.maxSumOfLWH()
                )
            }
            heightView.id -> {
                if (!heightView.text.isNullOrEmpty()) {
                    text = heightView.text.toString().trim()
                }
                inputView.setInputText(text)
                findViewById<TextView>(ViewIds._size_tips).text =  String.format(
                    context.getString(R.string.sizeInputLimit),
                    sizeInputChecker.maxHeight(),
                    sizeInputChecker.maxSumOfLWH()
                )
            }
        }
    }

    /** 尺寸选择完成的回调 */
    interface DismissListener {
        /**
         * id is the preset's id for default grid items. It is null for typed sizes and for
         * second-list entries.
         */
        fun onDisMiss(length: Int?, width: Int?, height: Int?, id: Int?)
    }

    /** 让第一个数据占 2 格 */
    class HeaderSpanLookup : GridLayoutManager.SpanSizeLookup() {
        /**
         * Example: position 0 fills a whole row across both columns, and positions 1 and 2 share
         * the next row.
         */
        override fun getSpanSize(position: Int): Int {
            return if (position == 0) 2 else 1
        }
    }
}
