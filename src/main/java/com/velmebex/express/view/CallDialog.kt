/*
 * Builds a bottom-anchored dialog that lists missed-call phone entries under three tabs and
 * forwards row taps and closing to a MissedCallListener. Construction inflates the layout,
 * attaches the adapter to the RecyclerView and labels the tabs; when an activity is present it
 * also wires the listeners and shows the dialog at once. Data arrives later through setData, which
 * stores the MissedCallInfo and calls setUI. setUI relabels each tab with its list size and
 * refills the adapter with the list chosen by tabIndex, and selecting a tab updates tabIndex and
 * calls setUI again.
 */
package com.velmebex.express.view

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.courier.R
import com.velmebex.express.main.adapter.PopMissedCallAdapter
import com.velmebex.express.news.data.MissedCallInfo
import com.velmebex.express.news.data.PhoneData
import com.velmebex.express.courier.R.id as ViewIds
import com.google.android.material.tabs.TabLayout

class CallDialog (private var activity: Activity?,
                            itemClickListener: MissedCallListener,
                            theme: Int = R.style.bootom_dialog) : Dialog(activity!!,theme) {
    private var listener: MissedCallListener? = itemClickListener
    private var adapter: PopMissedCallAdapter? = PopMissedCallAdapter(R.layout.item_pop_missed_call)
    var tabIndex = 0;//当前位于第几个tab


    var mMissedCallInfo: MissedCallInfo?=null;

    /**
     * This initializer runs while mMissedCallInfo is still null, so dataList starts null; setUI
     * reassigns it each time it fills the adapter.
     */
    var dataList: List<PhoneData>?=mMissedCallInfo?.delivery_phones
    private var contentView = View.inflate(activity, R.layout.pop_missed_call_layout, null)
    init {
        contentView.findViewById<RecyclerView>(ViewIds._recycler).addItemDecoration( DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        contentView.findViewById<RecyclerView>(ViewIds._recycler).layoutManager= LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentView.findViewById<RecyclerView>(ViewIds._recycler).adapter=adapter;
        // With dataList null at this point, the adapter is left empty until setData supplies a
        // MissedCallInfo.
        adapter?.getData()?.clear()
        dataList?.let { dataList -> adapter?.getData()?.addAll(dataList) }
        // the rest of the setup only runs while an activity is present
        if (activity != null) {
            // During construction mMissedCallInfo is still null, so the plain label is used and
            // every tab count below falls back to 0 through the elvis operator.
            if (mMissedCallInfo?.response_rate!=null)
            contentView.findViewById<TextView>(ViewIds.call_tips)?.let{
                it.text=activity!!.getString(R.string.answer_rate_call)+"："+mMissedCallInfo?.response_rate
            }
            else {
                contentView.findViewById<TextView>(ViewIds.call_tips)?.let{
                    it.text=activity!!.getString(R.string.answer_rate_call)
                }
            }
            contentView.findViewById<TabLayout>(ViewIds.missed_call_tab).getTabAt(0)?.let{
                it.text=activity!!.getString(R.string.sender_call)+"("+(mMissedCallInfo?.receiver_phones?.size?:0)+")"
            }
            contentView.findViewById<TabLayout>(ViewIds.missed_call_tab).getTabAt(1)?.let{
                it.text=activity!!.getString(R.string.recipient_call)+"("+(mMissedCallInfo?.delivery_phones?.size?:0)+")"
            }
            contentView.findViewById<TabLayout>(ViewIds.missed_call_tab).getTabAt(2)?.let{
                it.text=activity!!.getString(R.string.unknow_call)+"("+(mMissedCallInfo?.no_phones?.size?:0)+")"
            }
            // Bridges the adapter's row callback to the dialog's listener, so a tapped row's
            // PhoneData reaches the caller unchanged.
            adapter?.setItemClickListener(object : PopMissedCallAdapter.ItemClickListener {
                override fun dailePhone(mPhoneData: PhoneData) {
                    listener?.dailePhone(mPhoneData)
                }
            })
            contentView.findViewById<TabLayout>(ViewIds.missed_call_tab)?.addOnTabSelectedListener(object :TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // Reads the position from the dialog's own view tree, which holds contentView
                    // once setContentView has run; positions 0, 1 and 2 pick the receiver,
                    // delivery and no-phone lists in setUI.
                    tabIndex = findViewById<TabLayout>(ViewIds.missed_call_tab).getSelectedTabPosition();
                    setUI()
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                    
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    
                }

            })
            contentView.findViewById<ImageView>(ViewIds.close_dialog)?.setOnClickListener(object :View.OnClickListener{
                override fun onClick(view: View) {
                    dismiss()
                    // The listener is told only after dismiss, so the caller learns that the
                    // dialog has already closed.
                    listener?.unRegistCallListener()
                }
            })
            // show() runs first, and the override below sets bottom gravity and full width on the
            // window before the content view is attached.
            show()
            setContentView(contentView)
            setCancelable(true)
        }
    }

    fun setData(missedCallInfo: MissedCallInfo){
        mMissedCallInfo = missedCallInfo;
        setUI();
    }

    /**
     * Picks the list from tabIndex: 1 gives delivery_phones, 2 gives no_phones, and any other
     * value, including the default 0, gives receiver_phones. For example, with three receiver
     * entries and tabIndex 0, the first tab reads the sender label followed by "(3)" and the
     * adapter shows those three rows. It needs a non-null activity for the string lookups.
     */
    fun setUI(){
        contentView?.findViewById<TextView>(ViewIds.call_tips)?.let{
            if (mMissedCallInfo?.response_rate!=null)
                it.text=activity!!.getString(R.string.answer_rate_call)+"："+mMissedCallInfo?.response_rate
            else
                it.text=activity!!.getString(R.string.answer_rate_call)
        }
        contentView?.findViewById<TabLayout>(ViewIds.missed_call_tab)?.getTabAt(0)?.let{
            it.text=activity!!.getString(R.string.sender_call)+"("+(mMissedCallInfo?.receiver_phones?.size?:0)+")"
        }
        contentView?.findViewById<TabLayout>(ViewIds.missed_call_tab)?.getTabAt(1)?.let{
            it.text=activity!!.getString(R.string.recipient_call)+"("+(mMissedCallInfo?.delivery_phones?.size?:0)+")"
        }
        contentView?.findViewById<TabLayout>(ViewIds.missed_call_tab)?.getTabAt(2)?.let{
            it.text=activity!!.getString(R.string.unknow_call)+"("+(mMissedCallInfo?.no_phones?.size?:0)+")"
        }
        if(tabIndex==1) {
            adapter?.getData()?.clear()
            dataList = mMissedCallInfo?.delivery_phones
            dataList?.let { dataList -> adapter?.getData()?.addAll(dataList) }
            adapter?.notifyDataSetChanged()
        }else if(tabIndex==2){
            adapter?.getData()?.clear()
            dataList = mMissedCallInfo?.no_phones
            dataList?.let { dataList -> adapter?.getData()?.addAll(dataList) }
            adapter?.notifyDataSetChanged()
        } else {
            adapter?.getData()?.clear()
            dataList = mMissedCallInfo?.receiver_phones
            dataList?.let { dataList -> adapter?.getData()?.addAll(dataList) }
            adapter?.notifyDataSetChanged()
        }



    }

    override fun show() {
        super.show()

        // The attributes are changed after super.show(), once the window is showing, so the dialog
        // sits at the bottom, spans the full width and is only as tall as its content, with the
        // decor padding cleared.
        var lp = window?.attributes
        lp?.gravity = Gravity.BOTTOM;
        lp?.width = ViewGroup.LayoutParams.MATCH_PARENT
        lp?.height = ViewGroup.LayoutParams.WRAP_CONTENT
        window?.decorView?.setPadding(0, 0, 0, 0)
        window?.setAttributes(lp);
    }


    /**
     * dailePhone receives the PhoneData of a tapped row, and unRegistCallListener is called after
     * the close button dismisses the dialog.
     */
    interface MissedCallListener {
        fun dailePhone(phoneData: PhoneData)

        fun unRegistCallListener()
    }

}
