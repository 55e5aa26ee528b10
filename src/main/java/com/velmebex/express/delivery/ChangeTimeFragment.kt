/*
 * Lets the user pick a new delivery time from a three-column day, hour and minute picker, then
 * either hands it back to the calling activity or first sends it to the server as mark 70.
 * initData fills three parallel lists, where index i of each list belongs to the same day, and
 * passes them to the picker. Confirming a picker selection sets modifyTime, and the dismiss
 * listener then enables the submit button. The chooseTag argument decides whether submit finishes
 * at once or goes through markOrder; both paths return markId, markText and modifyTime in the
 * result Intent.
 */
package com.velmebex.express.delivery

import android.app.Activity.RESULT_OK
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.bigkoo.pickerview.view.OptionsPickerView
import com.velmebex.app.res.R
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.pickup.data.DayData
import com.velmebex.express.pickup.data.HourData
import com.velmebex.express.pickup.data.MinuteData
import com.velmebex.express.task.DeliverTaskService
import com.velmebex.express.task.data.MarkRequestBoy
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.view.click.clickWithTrigger
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_change_time.*
import retrofit2.Retrofit
import kotlin.math.max

class ChangeTimeFragment : LoggingFragment() {
    /**
     * Day column of the picker; index 0 is today when today still has free slots, otherwise
     * tomorrow.
     */
    private val dayList: ArrayList<Any> = ArrayList()
    private val hoursLists: ArrayList<Any> = ArrayList()
    private val minuteLists: ArrayList<Any> = ArrayList()
    /**
     * Stays null until a selection is confirmed, and is read with !! when the result is built, so
     * submit depends on a prior selection.
     */
    private var modifyTime: Long? = null
    lateinit var pvOptions: OptionsPickerView<Any>
    /**
     * When true, submit returns the chosen time without the server request.
     */
    private var chooseTag = false

    override fun getLayoutRes() =
        R.layout.fragment_change_time

    private fun markOrder(newMarkText: String, deliveryPno: String) {
        // Not cancelable, so the user cannot leave the screen while the request is running.
        val loading = LoadingDialog(_mActivity)
        loading.setCancelable(false)
        loading.show()

        // Runs in the fragment's lifecycle scope, so the request is tied to the fragment's
        // lifecycle.
        lifecycleScope.launchWhenCreated {
            try {
                val makeRequest =
                    Retrofit.Builder()
                        .client(OKHttpWrapper.getClientInstance())
                        .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                        .baseUrl(fetchCallUrl())
                        .build()
                        .create(DeliverTaskService::class.java).mark(
                            deliveryPno,
                            MarkRequestBoy(70, modifyTime, null)
                        ).awaitFlashResponse(false, true)
                loading.dismiss()
                // Only code 1 sets the result and closes the screen; any other code just removes
                // the dialog and keeps the screen open.
                if (makeRequest?.code == 1) {
                    val intent = Intent()
                    intent.putExtra("markId", 70)
                    intent.putExtra("markText", newMarkText)
                    intent.putExtra("modifyTime", modifyTime!!)
                    _mActivity.setResult(RESULT_OK, intent)
                    _mActivity.finish()
                }
            } catch (errorResponse: FlashErrorResponse) {
                // The server's error message is shown as a toast, and the finally block still
                // dismisses the dialog.
                val msg = errorResponse.errorResponse.message
                Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
            } finally {
                loading.dismiss()
            }
        }
    }

    private fun initData() {
        val baseTime: Long = DateTimeUtils.getBaseTime()

        val tempList: ArrayList<HourData> = ArrayList()
        val tempList2: ArrayList<ArrayList<MinuteData>> = ArrayList()

        //minutes
        val tempMinuteList: ArrayList<MinuteData> = ArrayList()
        // Six slots: 0, 10, 20, 30, 40 and 50.
        for (k in 0 until 6) {
            tempMinuteList.add(MinuteData(k * 10))
        }

        //hours
        for (hour in 8 until 18) {
            tempList.add(HourData(hour))
            // Every hour shares this one minute list, and every future day shares the same hour
            // and minute lists.
            tempList2.add(tempMinuteList)
        }

        // Ten days from tomorrow on, each at baseTime plus i times 86400.
        for (i in 1..10) {
            val secondsInDay = 24 * 60 * 60
            if (i == 1) {
                val tomorrow = resources.getString(R.string.tomorrow)
                dayList.add(DayData(baseTime + i * secondsInDay, tomorrow))
            } else {
                val baseTimeMills = baseTime + i * secondsInDay  // no "today and tomorrow" when more than 1 days
                val monthDayString = DateTimeUtils.getMonthDayString(baseTimeMills)
                dayList.add(DayData(baseTimeMills, monthDayString))
            }

            hoursLists.add(tempList)
            minuteLists.add(tempList2)
        }

        // today
        if (!(DateTimeUtils.getCurrentHour() >= 18 || DateTimeUtils.getCurrentHour() == 17 && DateTimeUtils.getCurrentMinute() >= 50)) {
            val earliestHour = 8


            val hours = ArrayList<HourData>()
            val minutes = ArrayList<ArrayList<MinuteData>>()

            // Before 8:00 the list starts at 8 with all minutes. At 14:55 it starts at 15, because
            // no slot is left in hour 14.
            var currentHour = max(earliestHour, DateTimeUtils.getCurrentHour())

            if (currentHour == DateTimeUtils.getCurrentHour() && DateTimeUtils.getCurrentMinute() >= 50) {
                currentHour++
            }

            for (hour in currentHour until 18) {
                hours.add(HourData(hour))

                val todayMinuteList =
                    ArrayList<MinuteData>()
                // 时间晚于当前时间10分钟
                if (hour == DateTimeUtils.getCurrentHour()) {
                    // Only slots after the current ten-minute block: at 14:23, 23/10+1 = 3 gives
                    // 30, 40 and 50.
                    for (k in DateTimeUtils.getCurrentMinute() / 10 + 1 until 6) {
                        todayMinuteList.add(MinuteData(k * 10))
                    }
                } else {
                    for (k in 0 until 6) {
                        todayMinuteList.add(MinuteData(k * 10))
                    }
                }
                minutes.add(todayMinuteList)
            }

            val today = resources.getString(R.string.today)
            // Inserting at index 0 in all three lists keeps them aligned by day.
            dayList.add(0, DayData(baseTime, today))

            hoursLists.add(0, hours)
            minuteLists.add(0, minutes)
        }

        val listener = OnOptionsSelectListener { optionsSelectedIndex1, optionsSelectedIndex2, optionsSelectedIndex3, v ->
            val dayData = dayList[optionsSelectedIndex1] as DayData
            // With linkage on, the second and third indexes refer to the lists of the chosen day
            // and hour.
            val hourData = (hoursLists[optionsSelectedIndex1] as ArrayList<*>)[optionsSelectedIndex2] as HourData
            @Suppress("UNCHECKED_CAST")
            val minuteData = ((minuteLists[optionsSelectedIndex1] as ArrayList<*>)[optionsSelectedIndex2] as ArrayList<MinuteData>)[optionsSelectedIndex3]

            val str =
                "${dayData.pickerViewText}\t${hourData.pickerViewText}:${minuteData.pickerViewText}"
            // The chosen day's base time plus the offsets that the hour and minute entries carry.
            modifyTime = dayData.baseTimeMills + hourData.hourOffset + minuteData.minuteOffset

            changeTimeView.tvMiddle.text = str
        }
        // Linked, non-cyclic columns that start at the first entry, shown as a dialog that outside
        // taps do not close.
        val builder = OptionsPickerBuilder(context, listener)
        builder.setSubmitText(resources.getString(R.string.confirm))
            .setCancelText(resources.getString(R.string.cancel))
            .setTitleText(resources.getString(R.string.changeTimeTitle)).setSubCalSize(14).setTitleSize(16)
            .setTitleColor(Color.BLACK)
            .setSubmitColor(Color.BLUE)
            .setCancelColor(Color.BLUE)
            .setContentTextSize(16)
            .setLinkage(true)
            .isCenterLabel(false)
            .setCyclic(false, false, false)
            .setSelectOptions(0, 0, 0)
            .setOutSideCancelable(false)
            .isDialog(true)

        pvOptions = builder.build()
        @Suppress("UNCHECKED_CAST")
        pvOptions.setPicker(dayList, hoursLists as List<List<Any>>, minuteLists as List<List<List<Any>>>)

        pvOptions.setOnDismissListener {
            // Safe call, because the view may be gone by the time the dialog closes.
            submitTag?.isEnabled = modifyTime != null
        }
    }

    private fun initListener() {
        submitTag.apply {
            clickWithTrigger {
                // Returns the time to the caller directly and never calls the server.
                if (chooseTag) {
                    val intent = Intent()
                    intent.putExtra("markId", 70)
                    intent.putExtra("markText", arguments?.getString("title") ?: "")
                    intent.putExtra("modifyTime", modifyTime!!)
                    _mActivity.setResult(RESULT_OK, intent)
                    _mActivity.finish()
                } else {
                    // Sends the time to the server under the task_id argument, then finishes if
                    // the server accepts it.
                    markOrder(arguments?.getString("title") ?: "", arguments?.getString("task_id") ?: "")
                }
            }
        }

        changeTimeView.setOnClickListener {
            pvOptions.show()
        }

        titleBar.back.setOnClickListener {
            _mActivity.onBackPressed()
        }
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        chooseTag = arguments?.getBoolean("chooseTag", false) ?: false

        titleBar.tvTitle.text = arguments?.getString("title")
        // initData must run before pvOptions is used, because it builds the picker that the click
        // listener and the show call below rely on.
        initData()
        initListener()
        pvOptions.show()
    }
}
