package com.velmebex.express.pickup.type5.pickup

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.net.ResponseData
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.configuration.data.ConfigItem
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.data.OverWeightData
import com.velmebex.express.pickup.PickupActivity
import com.velmebex.express.pickup.adapter.TypeAdapter
import com.velmebex.express.print.PrintActionImpl
import com.velmebex.ids.ModuleResources.ViewIds
import com.velmebex.widget.dialog.BottomDialog
import com.google.gson.reflect.TypeToken
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AlertBuilder

class TypeFivePickupFragment {

    private inner class ShowTypeDialogClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            hideSoftInput()
            val dialog = BottomDialog(_mActivity)
            // Not cancelable, so only the back image or an item tap closes the sheet.
            dialog.setCancelable(false)
            val mTypeView = LayoutInflater.from(dialog.context).inflate(R.layout.type_view, null)
            val typeGd = mTypeView.findViewById<GridView>(ViewIds.gv_type)
            typeGd.adapter = TypeAdapter(typeList)
            mTypeView.findViewById<GridView>(ViewIds.gv_type).onItemClickListener =
                object : AdapterView.OnItemClickListener {
                    override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        if (mTypeData != null) {
                            // The weight is reset only if a type was already chosen and fewer than
                            // 4 weight entries exist, and the newly tapped item has id 10 or 11.
                            if ((mWeightData?.size ?: 0) < 4) {
                                when (typeList!![position].id) {
                                    10L -> resetWeight()
                                    11L -> resetWeight()
                                }
                            }
                        }
                        // This runs after the reset check, so that check still saw the previous
                        // selection.
                        mTypeData = TypeAdapter(typeList).data[position] as ConfigItem
                        setViewData()
                        judgeSubmit()
                        dialog.dismiss()
                    }
                }

            mTypeView.findViewById<ImageView>(ViewIds.tv_back).setOnClickListener { dialog.cancel() }

            dialog.setContentView(mTypeView)
            dialog.show()
        }
    }

    /**
     * The Ref is filled in once the dialog exists; until then element is null, so every dismiss
     * uses ?.
     */
    private inner class HintPrintOrderBuilder(private val dialog: Ref.ObjectRef<DialogInterface?>) : (AlertBuilder<DialogInterface>) -> Unit {
        override fun invoke(builder: AlertBuilder<DialogInterface>) {
            val customView = LayoutInflater.from(_mActivity).inflate(R.layout.hint_courier_print, null).apply {
                findViewById<TextView>(ViewIds.printRightNow).setOnClickListener {
                    // 点击立即打印
                    dialog.element?.dismiss()
                    // Throws if mParcelData is still null when printing is tapped.
                    mPrintAction = PrintActionImpl(this@TypeFivePickupFragment, mParcelData!!)
                    lifecycleScope.launchWhenCreated {
                        mPrintAction?.printWrapper()
                    }
                }

                setOnClickListener {
                    val data = (_mActivity as? PickupActivity)?.mQuickPickupDetail
                    // Only an explicit stored false removes the fragment; a missing flag (null) or
                    // true goes on to printOrder.
                    if (PrefsUtils.getAnyObject("T3_Pickup_${data?.ticket_pickup_id}", Boolean::class.java) == false) {
                        // Removes the fragment at once, even if the host's state has already been
                        // saved.
                        fragmentManager?.beginTransaction()?.remove(this@TypeFivePickupFragment)?.commitNowAllowingStateLoss()
                    } else {
                        printOrder()
                    }
                    dialog.element?.dismiss()
                }

                findViewById<ImageView>(ViewIds.closeHintDialog).setOnClickListener {
                    dialog.element?.dismiss()
                }
            }
            builder.customView = customView
        }
    }

    private inner class PrintClickListener : View.OnClickListener {

        override fun onClick(v: View) {
            lifecycleScope.launchWhenCreated {
                mPrintAction?.printWrapper()
            }
        }

    }

    object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    /**
     * The subclass keeps the full generic type for Gson, which erasure would otherwise lose.
     */
    class OverWeightDataTypeToken : TypeToken<ResponseData<OverWeightData>>()

}
