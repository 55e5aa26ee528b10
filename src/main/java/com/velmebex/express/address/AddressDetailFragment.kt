/*
 * Shows a list of addresses passed in as JSON arguments and lets the user confirm one through a
 * dialog. The title, the address list and the phone number all come from the fragment arguments.
 * The list is parsed with Gson into AddressData items and handed to AddressListAdapter. Tapping a
 * row opens a HintDialog whose wording depends on the "from_type" argument. Confirming returns the
 * chosen address to the previous fragment and pops this one.
 */
package com.velmebex.express.address

import android.app.Activity
import android.graphics.Color
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.express.address.adapter.AddressListAdapter
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.task.data.AddressData
import com.velmebex.express.view.HintDialog

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import kotlinx.android.synthetic.main.fragment_choose_address.*

class AddressDetailFragment : LoggingFragment() {

    // Styles the appended tail of the receive-mode confirmation message.
    class ReceiveClickSpan : ClickableSpan() {

        override fun onClick(widget: View) {

        }


        /**
         * Draws the span in a fixed colour with no underline, so it stands out from the rest of
         * the dialog text without looking like a link.
         */
        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.parseColor("#FF2800")
            ds.isUnderlineText = false
        }
    }

    // Same styling as ReceiveClickSpan, used for the send-mode message.
    class SendClickSpan : ClickableSpan() {

        override fun onClick(widget: View) {

        }


        override fun updateDrawState(ds: TextPaint) {
            super.updateDrawState(ds)
            ds.color = Color.parseColor("#FF2800")
            ds.isUnderlineText = false
        }
    }

    // A concrete subclass is needed so Gson can read the generic ArrayList<AddressData> type at
    // runtime, which would otherwise be erased.
    class AddressListTypeToken : TypeToken<ArrayList<AddressData>>()


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        arguments?.getString("title")?.let {
            titleBar.tvTitle.text = it
        }
        /**
         * The adapter is set before the arguments are read, because the later steps cast
         * recyclerAddress.adapter back to AddressListAdapter.
         */
        recyclerAddress.adapter = AddressListAdapter()
        recyclerAddress.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL,
                false)
        arguments?.getString("addressData")?.let {
            val type = AddressListTypeToken().type
            (recyclerAddress.adapter as AddressListAdapter).updateData(Gson().fromJson(it, type))
            // The count shows how many items the adapter holds after updateData.
            numbers.text = "${(recyclerAddress.adapter as AddressListAdapter).items.size} ${getString(R.string.addressUnit)}"

        }
        arguments?.getString("cell_phone")?.let {
            phoneNumber.text = "${getString(R.string.phone)}" + "  " + it
        }
        (recyclerAddress.adapter as AddressListAdapter).setOnItemClickListener(object : AddressListAdapter.OnAddressItemClickListener {
            override fun onItemClick(addressData: AddressData?, view: View?) {

                // Both messages are built on every tap, and only one is shown.
                val hintDialog = HintDialog(_mActivity)
                val append = getString(R.string.choose_address_punished)
                val messageSpan = SpannableString((String.format(getString(R.string.confirm_choose_address_send), addressData?.detail_address)
                        + append))
                // The span runs from the index of the appended text up to that index plus its
                // length. For a 30-character message and a 6-character append, that is 30 to 36.
                messageSpan.setSpan(SendClickSpan(),
                        (String.format(getString(R.string.confirm_choose_address_send), addressData?.detail_address)
                                + append).indexOf(append),
                        (String.format(getString(R.string.confirm_choose_address_send), addressData?.detail_address)
                                + append).indexOf(append) + append.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                val message1Span = SpannableString((String.format(getString(R.string.confirm_choose_address_receive), addressData?.detail_address)
                        + append))
                message1Span.setSpan(ReceiveClickSpan(),
                        (String.format(getString(R.string.confirm_choose_address_receive), addressData?.detail_address)
                                + append).indexOf(append),
                        (String.format(getString(R.string.confirm_choose_address_receive), addressData?.detail_address)
                                + append).indexOf(append) + append.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                // If arguments is null, getInt is never called, so the value is not 0 and the
                // receive message is shown. If only the key is missing, Bundle.getInt returns 0
                // and the send message is shown.
                hintDialog.setMessage(
                        if (arguments?.getInt("from_type") == 0)
                            messageSpan
                        else message1Span
                )
                hintDialog.setButtonMessage(getString(R.string.confirm),
                        getString(R.string.cancel))
                hintDialog.setListener(
                        object : HintDialog.HintClickListener {

                            // Confirm returns the tapped address under "addressData" with
                            // RESULT_OK and then closes this fragment. The result is set before
                            // pop so it is delivered with the pop.
                            override fun leftClick() {
                                setFragmentResult(Activity.RESULT_OK,
                                        Bundle().apply { putSerializable("addressData", addressData) })
                                pop()
                            }

                            override fun rightClick() {
                            }
                        }
                )
                hintDialog.show()
            }
        })

        /**
         * Adds top spacing before every item except the first, so the gaps fall only between rows.
         * A view with no adapter position (-1) also gets no offset.
         */
        recyclerAddress.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state:
            RecyclerView.State) {
                super.getItemOffsets(outRect, view, parent, state)
                if (parent.getChildAdapterPosition(view) > 0) {
                    outRect.top = resources.getDimension(R.dimen.view_margin_padding_10).toInt()
                }
            }
        })

        /**
         * The title-bar back arrow uses the activity's normal back handling rather than popping
         * this fragment directly.
         */
        titleBar.back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                _mActivity.onBackPressed()
            }
        })
    }

    override fun getLayoutRes(): Int = R.layout.fragment_choose_address

    override fun onDestroyView() {

        super.onDestroyView()
    }
}
