/*
 * Collects scanned parcel numbers and photos, then submits them together as one report. Each scan
 * is uppercased and added to a set, which drives the removable list, the count label and whether
 * Confirm is enabled. Confirm starts the parent's upload in the lifecycle scope; getResponse sends
 * each image, and upLoadFinish posts the object keys with the comma-joined numbers. A successful
 * submission closes the activity.
 */
package com.velmebex.express.tipsoff

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.input.data.InputData
import com.velmebex.express.print.view.BaseAdapter
import com.velmebex.express.print.view.BaseViewHolder
import com.velmebex.express.reimbursement.ImagePreData
import kotlinx.android.synthetic.main.fragment_multiple_sheet.*
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MultipleSheetFragment : UploadUiFragment() {

    var mAdapters: BaseAdapter<String>? = null
    /**
     * mutableSetOf keeps insertion order and drops duplicates, so "ab1" scanned after "AB1" adds
     * nothing.
     */
    var mPnoList: MutableSet<String> = mutableSetOf()
    var mPno: String? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_multiple_sheet
    }

    override val photoView: RecyclerView get() {
        return _recy_photo
    }

    /**
     * Builds a new Retrofit client against fetchCallUrl() on every call and uploads the one image
     * at path; the result from awaitFlashResponse may be null.
     */
    override suspend fun getResponse(path: String): ResponseData<ImagePreData>? {
        return Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(TipsOffService::class.java).upLoadImage(path).awaitFlashResponse()
    }

    /**
     * Runs after every add or remove, so Confirm is enabled only while at least one number and one
     * photo exist.
     */
    override fun judgeEnable() {
        _confirm.isEnabled = mPnoList.isNotEmpty() && mPhotos.isNotEmpty()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        _confirm.setOnClickListener {
            // launchWhenCreated runs the suspending upload only while the lifecycle is at least
            // CREATED.
            lifecycleScope.launchWhenCreated {
                upLoad()
            }
        }
        mAdapters = object : BaseAdapter<String>(R.layout.item_text_remove) {

            override fun fillData(holder: BaseViewHolder, position: Int, data: String) {
                holder.findView<TextView>(R.id._pno).text = data
                // Removal repeats the same steps as scanResult (update the set, redraw, recheck
                // enable, refresh the count), so both paths must change together.
                holder.findView<TextView>(R.id._remove).setOnClickListener {
                    mPnoList.remove(data)
                    mAdapters?.updateData(mPnoList)
                    judgeEnable()
                    parcelId.tvMiddle.text = mPnoList.size.toString()
                }
            }

        }
        _recy.layoutManager = LinearLayoutManager(_mActivity)
        mAdapters?.updateData(mPnoList)
        _recy.adapter = mAdapters
    }

    override fun scanResult(result: String, isFromScanner: Boolean, inputData: InputData?) {
        // Numbers longer than 20 characters are rejected
        if (result.length > 20) {
            Toast.makeText(requireActivity(), getString(R.string.order_id_limit_20), Toast.LENGTH_SHORT).show()
            return
        }
        mPnoList.add(result.toUpperCase())
        mAdapters?.updateData(mPnoList)
        judgeEnable()
        parcelId.tvMiddle.text = mPnoList.size.toString()


    }

    override suspend fun upLoadFinish() {
        // Submits nothing while any photo still has no objectKey.
        if (mPhotos.any { it.objectKey == null }) {
            return
        }
        // Scanned numbers joined with commas
        val stringBuilder = StringBuilder("")
        // Appends a comma after every item but the last, so {"A1","B2"} becomes "A1,B2".
        mPnoList.forEachIndexed { index, s ->
            if (index != mPnoList.size - 1) {
                stringBuilder.append(s + ",")
            } else {
                stringBuilder.append(s)
            }

        }
        // The report carries mPno, two null fields, every photo's object key and the joined
        // numbers.
        Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(TipsOffService::class.java)
            .moreTickets(UnqualifiedPackageBody(mPno!!,
                null, null, mPhotos.map {
                    it.objectKey!!
                }, pnos = stringBuilder.toString()

            )).awaitFlashResponse()?.let {
                // This runs only on a non-null response; a null result leaves the screen open.
                Toast.makeText(requireActivity(), getString(R.string.submitSuccess), Toast.LENGTH_SHORT).show()
                _mActivity.finish()
            }
    }
}
