/*
 * Lets a courier report a parcel as over weight or over size. It shows the parcel number and its
 * recorded weight and dimensions, fetched by number. The user ticks weight and/or size, enters
 * values and attaches photos, and `judgeEnable` keeps the confirm button in step with those
 * inputs. Confirm starts the photo upload; `upLoadFinish` sends the report once every photo has an
 * object key, then closes the activity. `mPno` must be set before the view is prepared, since both
 * the detail request and the report assert it non-null.
 */
package com.velmebex.express.tipsoff

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.ResponseData
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.reimbursement.ImagePreData
import com.velmebex.express.util.ParcelTextFormatter

import kotlinx.android.synthetic.main.fragment_overweight.*

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class OverWeightFragment : UploadUiFragment() {

    /**
     * Parcel number; it is displayed and asserted non-null with `!!` in both the detail request
     * and the report body.
     */
    var mPno : String? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_overweight
    }

    override val photoView: RecyclerView get() {
        return _recy
    }

    /**
     * Sends one encoded image to the tip-off upload endpoint through a Retrofit instance built on
     * the shared OkHttp client and the `fetchCallUrl` base.
     */
    override suspend fun getResponse(imageString: String): ResponseData<ImagePreData>? {
        return Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(TipsOffService::class.java).upLoadImage(imageString).awaitFlashResponse()
    }

     /**
      * A filled, ticked weight takes priority. Otherwise size must be ticked with all three
      * dimensions filled. Either way at least one photo is needed. For example, weight ticked but
      * empty with size unticked leaves confirm disabled.
      */
     override fun judgeEnable() {
        val confirm = _confirm
        if (_check_weight.isChecked && _weight_edit.text.isNotEmpty()) {
            confirm.isEnabled = mPhotos.isNotEmpty()
            return
        }
        if (!_check_size.isChecked || _size_edit_length.text.isEmpty() || _size_edit_width.text.isEmpty() || _size_edit_height.text.isEmpty()) {
            confirm.isEnabled = false
            return
        }
        confirm.isEnabled = mPhotos.isNotEmpty()
    }


    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        super.onViewPrepared(view, savedInstanceState)
        parcelId.tvMiddle.text = mPno
        lifecycleScope.launchWhenCreated {
            Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(fetchCallUrl()).build()
                .create(ParcelService::class.java).getParcelDetail(mPno!!, null).awaitFlashResponse()?.data?.apply {
                    // Shows weight in KG, then width, length and height, in that order.
                    _weight_size.text =
                        "${
                            ParcelTextFormatter.getWeightText(exhibition_weight)
                        }KG/${exhibition_width}*${exhibition_length}*${exhibition_height}"
                }
        }
        // Each checkbox change and each edit of the four text fields re-runs `judgeEnable`, so the
        // button state always reflects the current inputs.
        _check_size.setOnCheckedChangeListener { compoundButton, b ->

            judgeEnable()

        }

        _check_weight.setOnCheckedChangeListener { compoundButton, b ->

            judgeEnable()
        }

        _weight_edit.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                judgeEnable()

            }

        })

        _size_edit_length.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                judgeEnable()

            }

        })

        _size_edit_height.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                judgeEnable()

            }

        })

        _size_edit_width.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

                judgeEnable()

            }

        })

        // `upLoad` is suspending, so it runs in the lifecycle scope rather than directly in the
        // click handler.
        _confirm.setOnClickListener {
            lifecycleScope.launchWhenCreated {
                upLoad()
            }
        }

    }


    /**
     * Returns without submitting while any photo still lacks an object key, so the report is sent
     * only on a call made after all keys are present.
     */
    override suspend fun upLoadFinish() {

        // Submit only after every photo has been uploaded
        for (imageData in mPhotos) {
            if (imageData.objectKey == null)
                return
        }

        // Sends both checkbox states as they are, and sends null for any empty field. Weight is
        // multiplied by 100 and rounded to an Int, so "2.345" becomes 234.5 and is sent as 235.
        // Dimensions are parsed as whole integers. The two null arguments and the photo keys come
        // before these values, and the keys are asserted non-null after the check above.
        Retrofit.Builder().client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(fetchCallUrl()).build()
            .create(TipsOffService::class.java).overSize(
            UnqualifiedPackageBody(
                mPno!!,
                null, null, mPhotos.map { it.objectKey!! },
                _check_weight.isChecked,
                if (!TextUtils.isEmpty(_weight_edit.text.toString())) Math.round((_weight_edit.text.toString()
                    .toDouble()) * 100).toInt() else null,
                _check_size.isChecked,
                if (!TextUtils.isEmpty(_size_edit_length.text.toString())) _size_edit_length.text.toString()
                    .toInt() else null,
                if (!TextUtils.isEmpty(_size_edit_width.text.toString())) _size_edit_width.text.toString()
                    .toInt() else null,
                if (!TextUtils.isEmpty(_size_edit_height.text.toString())) _size_edit_height.text.toString()
                    .toInt() else null
            )
        ).awaitFlashResponse()?.apply {
            // Runs only when the awaited response is non-null.
            Toast.makeText(
                requireActivity(),
                getString(R.string.submitSuccess),
                Toast.LENGTH_SHORT
            ).show()
            // Closes the host activity, ending the report flow after the success message.
            _mActivity.finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
