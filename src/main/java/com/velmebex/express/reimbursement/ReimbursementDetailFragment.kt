/*
 * Shows one reimbursement record: when the view is ready it sets up a history list and a
 * horizontal invoice image strip, then fetches the record for the id stored in the fragment
 * arguments. A successful response fills the text fields and both adapters. The request runs in
 * the view lifecycle scope behind a loading dialog. Invoice images are kept in one list that feeds
 * the image adapter and is also handed to the full-screen viewer when an image is tapped.
 */
package com.velmebex.express.reimbursement

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.reimbursement.adpater.HistoryRoadAdpter
import com.velmebex.express.reimbursement.adpater.InvoiceImageAdapter
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import com.lzy.imagepicker.bean.ImageItem
import java.io.IOException
import retrofit2.Retrofit

/**
 * The lint check is suppressed because the fragment takes a constructor argument. The id is kept in
 * the arguments, so a fragment the system re-creates with the no-argument constructor still has it.
 */
@SuppressLint("ValidFragment")
class ReimbursementDetailFragment() : LoggingFragment() {
    @SuppressLint("ValidFragment")
    constructor(id: String) : this() {
        // The id lives only in the arguments bundle under "id", which mId reads back.
        arguments = Bundle().apply { putString("id", id) }
    }
    /**
     * Throws if the arguments or the "id" entry are absent, so the fragment has to be built
     * through the id constructor.
     */
    private val mId: String get() = arguments!!.getString("id")!!
    /**
     * Assigned once in the init block, so the same history adapter is reused if the view is
     * recreated.
     */
    private val mAdapter: HistoryRoadAdpter
    private lateinit var invoiceAdapter: InvoiceImageAdapter
     /**
      * Rebuilt from each response and passed whole to the image viewer, so it must match what
      * invoiceAdapter shows.
      */
     private val images = java.util.ArrayList<ImageItem>()

    private fun getReimburseDetail() {
        val loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        // launchWhenCreated holds the block while the lifecycle is below CREATED, and
        // the view lifecycle scope cancels it when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit instance is built on every call, using the shared OkHttp client,
                // Gson conversion and the base URL from fetchCallUrl, and the coroutine suspends
                // until the detail for mId arrives.
                val data = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ReimburesementService::class.java)
                    .getDetial(mId)
                    .awaitFlashResponse(false, true, true)
                // Only code 1 with a non-null data body updates the screen; any other code or a
                // null body changes nothing and shows no message.
                if (data?.code == 1) {
                    data.data?.let {
                        initView(it)
                    }
                }
            } catch (e: FlashErrorResponse) {
                // Server error 100112 sends the user to log in again; every other server error is
                // shown as a long toast with the server's message.
                if (e.errorResponse.code == 100112) {
                    Login.instance.reLogin()
                } else {
                    Toast.makeText(requireActivity(), e.errorResponse.message, Toast.LENGTH_LONG).show()
                }
            } catch (e: IOException) {
                // Network failures surface as IOException and get a short toast instead of a
                // crash.
                Toast.makeText(requireActivity(), R.string.network_is_unreachable, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs in finally so the dialog closes after success, after either handled error,
                // and when the coroutine is cancelled.
                loadingDialog.dismiss()
            }
        }
    }

    private fun initView(data: ReimbursementDetailData) {
        // The detail container is made visible only here, after data has arrived.
        requireView().findViewById<LinearLayout>(R.id.reimbursement_detail).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_id).text = data.id
        requireView().findViewById<TextView>(R.id.tv_state).text = data.state_text
        requireView().findViewById<TextView>(R.id.tv_classes).text = data.reimburse_category_text
        requireView().findViewById<TextView>(R.id.tv_money).text =
            ParcelTextFormatter.getMoneyText(data.reimburse_amount)
        requireView().findViewById<TextView>(R.id.tv_note).text = data.remark
        requireView().findViewById<TextView>(R.id.tv_number).text = data.invoice_count.toString()
        // Cleared first so a repeated load does not append duplicates; for example, a response
        // with 2 images leaves exactly 2 items, each with its object_url as the path.
        images.clear()
        data.images.forEach {
            images.add(ImageItem().apply {
                path = it.object_url
            })
        }
        invoiceAdapter.updateData(images)
        mAdapter.updateData(data.histories)
    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        getReimburseDetail()
        // History scrolls vertically while invoice photos scroll horizontally.
        requireView().findViewById<RecyclerView>(R.id.rv_road).layoutManager =
            LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_photo).layoutManager =
            LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        requireView().findViewById<RecyclerView>(R.id.rv_road).adapter = mAdapter
        invoiceAdapter = InvoiceImageAdapter(_mActivity)
        requireView().findViewById<RecyclerView>(R.id.rv_photo).adapter=invoiceAdapter
        requireView().findViewById<TitleBar>(R.id.detail_title).back.setOnClickListener {
            _mActivity.onBackPressed() }
        requireView().findViewById<RecyclerView>(R.id.rv_photo).addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)
                // Adds a right-hand gap of view_margin_padding_10 after every image and no gap on
                // the other sides.
                outRect.set(0, 0, resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_10).toInt(), 0)
            }
        })
        invoiceAdapter.setOnItemClickListener(object : InvoiceImageAdapter.OnItemClickListener {
            override fun onItemClick(position: Int) {
                // The viewer receives the full image list and the tapped position, in display
                // mode, under request code 7.
                startActivityForResult(Intent(_mActivity, ImageDisplayActivity::class.java).apply {
                    putExtra("extra_image_items", images)
                    putExtra("selected_image_position", position)
                    putExtra("extra_from_items", true)
                    putExtra("isDisplay", true)
                }, 7)
            }
        })
    }

     init {
         mAdapter = HistoryRoadAdpter()
     }

    override fun getLayoutRes(): Int = R.layout.fragment_reimbrusement_detial

    /**
     * Adds nothing beyond the base class teardown.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
