/*
 * Blocks presses on a view once the car-change quota is used up, showing a toast instead;
 * otherwise touches reach the view as usual.
 */
package com.velmebex.backyard.mileage

import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.velmebex.backyard.attendance.R
import com.velmebex.express.odometer.data.MileData

class QuotaTouchListener(val data: MileData, val fragment: OdometerReportFragment, val isRefresh: Boolean) : View.OnTouchListener {

    override fun onTouch(v: View?, m: MotionEvent?): Boolean {
        // Example: change_car_count 3 with limited_change_car_cnt 3 counts as spent, as does any
        // higher count.
        if (data.change_car_count >= data.limited_change_car_cnt) {
            if (m != null && m.action == MotionEvent.ACTION_DOWN) {
                val msg = fragment.getString(R.string.exchange_quota_has_bean_used_up)
                Toast.makeText(fragment.requireActivity(), msg, Toast.LENGTH_SHORT)
                    .show()
                // Consuming the press keeps the view from handling it.
                return true

            }
        }
        // False lets the view handle the touch normally, including every non-press event.
        return false
    }
}
