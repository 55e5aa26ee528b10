/*
 * A two-option header, delivery and pickup, each with a count text and a filter arrow, inflated
 * from a fixed layout into this LinearLayout. init runs from both constructors and looks up every
 * view the other methods use. initViewData then sets both texts and styles the chosen side as
 * checked and the other as unchecked, recording the choice that getIsDelivery reports.
 */
package com.velmebex.widget.chooseview

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velmebex.library.widget.R

class SingleSelectionView : LinearLayout {

    /**
     * 获取是否选择的揽件的信息，还是派件的信息
     * @return Boolean: true-派件，false-揽件
     */

    private var isDelivery = true
    private lateinit var mDeliveryText: TextView
    private lateinit var mPickupText: TextView
    lateinit var mDeliveryLinearLayout: LinearLayout
    lateinit var mPickupLinearLayout: LinearLayout
    lateinit var mDeliveryFilter: ImageView
    lateinit var mPickupFilter: ImageView

    constructor(context: Context) : super(context) {
        init(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context, attrs)
    }

    /**
     * attrs is accepted but not read; all content comes from the inflated layout, attached with
     * true so its views become direct children of this view.
     */
    private fun init(context: Context, attrs: AttributeSet?) {

        LayoutInflater.from(context).inflate(layoutId, this, true)
        mDeliveryLinearLayout = this.findViewById(R.id.delivery)
        mPickupLinearLayout = this.findViewById(R.id.pickup)
        mDeliveryText = this.findViewById(R.id.deliveryNumber)
        mPickupText = this.findViewById(R.id.pickupNumber)
        mDeliveryFilter = this.findViewById(R.id.deliveryFilter)
        mPickupFilter = this.findViewById(R.id.pickupFilter)
    }

    fun getDeliveryText(): String {
        return mDeliveryText.text.toString()
    }

    fun getPickupText(): String {
        return mPickupText.text.toString()
    }

    /**
     * Reports true until initViewData sets otherwise; nothing else in this view changes the flag.
     */
    fun getIsDelivery(): Boolean {

        return isDelivery
    }

    fun initViewData(deliveryText: String, pickupText: String, ischeckDekivery: Boolean) {
        isDelivery = ischeckDekivery
        mDeliveryText.text = deliveryText
        mPickupText.text = pickupText

        // The chosen side gets the down icon and color_3130 text, the other side down_unchecked
        // and color_999.
        if (ischeckDekivery) {
            mDeliveryFilter.setImageResource(R.drawable.down)
            mPickupFilter.setImageResource(R.drawable.down_unchecked)
            mPickupText.setTextColor(resources.getColor(R.color.color_999))
            mDeliveryText.setTextColor(resources.getColor(R.color.color_3130))
        } else {
            mPickupFilter.setImageResource(R.drawable.down)
            mDeliveryFilter.setImageResource(R.drawable.down_unchecked)
            mPickupText.setTextColor(resources.getColor(R.color.color_3130))
            mDeliveryText.setTextColor(resources.getColor(R.color.color_999))
        }
    }

    private val layoutId: Int
        get() = R.layout.pickup_delivery_chooseview
}
