/*
 * A picker dialog for choosing a time later today, in ten-minute steps. It opens during
 * construction and reports the choice to ChangeTimeListener as a millisecond value.
 * populateOptions fills hourList and minuteList in parallel, so minuteList[i] holds the minute
 * choices for hourList[i]. It then builds the linked two-column OptionsPickerView. On selection,
 * the callback maps the chosen positions back to HourData and MinuteData and adds their offsets to
 * DateTimeUtils.getBaseTime(). The listener is stored after the picker is shown, but it is only
 * read when a selection is made.
 */
package com.velmebex.express.pickup.timepicker

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.WindowManager
import com.velmebex.express.courier.R
import com.velmebex.express.pickup.data.DayData
import com.velmebex.express.pickup.data.HourData
import com.velmebex.express.pickup.data.MinuteData
import com.velmebex.express.util.DateTimeUtils
import com.bigkoo.pickerview.OptionsPickerView
import com.bigkoo.pickerview.model.IPickerViewData

/**
 * 更改预约时间dialog
 */
class TimePickerDialog(context: Context, changeTimeListner: ChangeTimeListener) :
    Dialog(context) {
    private var context: Context? = null
    lateinit var pvOptions: OptionsPickerView<Any>
    private val dayItems = ArrayList<Any>()
    private var hourList: MutableList<IPickerViewData> = mutableListOf()
    // 初始带一个空列表，选项在其前面插入
    private var minuteList: MutableList<List<IPickerViewData>> = mutableListOf(emptyList())
    private var selectedTime: Long? = null
    private var changeTimeListener: ChangeTimeListener? = null

    init {
        setupWindow(context)
        this.changeTimeListener = changeTimeListner
    }

    /**
     * 获取dialog窗口，设置样式
     */
    private fun setupWindow(context: Context) {
        this.context = context
        val window = window!!
        val lp = window.attributes
        //设置window属性
        lp.width = WindowManager.LayoutParams.MATCH_PARENT
        val density = context.resources.displayMetrics.density
        // Converts 350 dp to pixels and rounds up. For example, a density of 2.75 gives 962.5,
        // which becomes 963 px.
        val aDouble = 350 * density
        val ceil = Math.ceil(aDouble.toDouble())
        lp.height = ceil.toInt()
        window.attributes = lp
        window.setGravity(Gravity.CENTER)

        // This must run before show(), because populateOptions is what initializes the lateinit
        // pvOptions.
        populateOptions()
        pvOptions.show()
    }

    /**
     * 获取选择列表内容
     */
    private fun populateOptions() {
        val resources = context!!.resources
        val firstDay = DateTimeUtils.getBaseTime()
        //天
        dayItems.add(
            DayData(
                firstDay,
                resources.getString(R.string.today)
            )
        )

        //时 分
        val hourItems = mutableListOf<HourData>()
        val minuteItems = mutableListOf<List<MinuteData>>()
        //今天
        val curHour = DateTimeUtils.getCurrentHour()
        // The earliest hour offered is 8. If fewer than ten minutes are left in the current hour,
        // that hour has no slots, so it is skipped. At 14:55 the list starts at 15, and at 7:30 it
        // starts at 8. At 23:50 startHour becomes 24, which leaves both lists without hour
        // entries.
        var startHour = if (curHour < 8) 8 else curHour
        if (startHour == curHour && DateTimeUtils.getCurrentMinute() >= 50) {
            startHour++
        }
        for (i in startHour until  24)
        {
            hourItems.add(HourData(i))

            val mi = mutableListOf<MinuteData>()
            //小时份
            if (i == DateTimeUtils.getCurrentHour()) {
                // Offers only the ten-minute blocks after the current one. At 14:23, 23/10+1 = 3,
                // which gives 30, 40 and 50. This branch only applies to the hour that matches the
                // current hour.
                for (j in (DateTimeUtils.getCurrentMinute() / 10 + 1) until 6) {
                    mi.add(MinuteData(j * 10))
                }
            } else {
                for (j in 0 until 6) {
                    mi.add(MinuteData(j * 10))
                }
            }
            minuteItems.add(mi)
        }

        hourList.addAll(hourItems)
        // Inserting at index 0 keeps each minute list aligned with its hour in hourList.
        minuteList.addAll(0, minuteItems)


        pvOptions = OptionsPickerView.Builder(
            getContext(),
            OptionsPickerView.OnOptionsSelectListener { options1, option2, options3, v ->
                //返回的分别是三个级别的选中位置
                val tx1 = hourList.get(options1) as HourData
                // With linkage on, option2 indexes into the minute list of the chosen hour, which
                // matches the parallel layout built above.
                val tx2 = minuteList[options1][option2] as MinuteData


                // The base time is fetched again at selection time and then offset by the chosen
                // hour and minute.
                selectedTime =
                    DateTimeUtils.getBaseTime() + tx1.hourOffset + tx2.minuteOffset

                changeTimeListener?.changeTime(selectedTime!!)
            })
            .setSubmitText(resources.getString(com.velmebex.express.update.R.string.confirm))
            .setCancelText(resources.getString(com.velmebex.express.update.R.string.cancel))
            .setTitleText(resources.getString(R.string.changeTimeTitle))
            .setSubCalSize(14)
            .setTitleSize(16)
            .setTitleColor(Color.BLACK)
            .setSubmitColor(Color.BLUE)
            .setCancelColor(Color.BLUE)
            .setContentTextSize(16)
            .setLinkage(true) // 设置是否联动
            .isCenterLabel(false) // 设置是否显示三级单位的时候，只显示第一个单位
            .setCyclic(
                false, // 设置是否循环滚动
                false,
                false
            )
            .setSelectOptions(0, 0,0)
            .setOutSideCancelable(false) // 点击外部dismiss
            .isDialog(true) // 是否显示为对话框样式
            .build<Any>()

        // Passing two lists gives a two-column picker, with hours in the first column and the
        // linked minutes in the second.
        pvOptions.setPicker(hourList,minuteList)

    }

    interface ChangeTimeListener {
        fun changeTime(time: Long)
    }
}
