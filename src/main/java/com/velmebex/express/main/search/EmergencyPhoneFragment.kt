/*
 * Shows a contact screen by blocking input with a loading dialog, fetching hotline data inside the
 * lifecycle scope, then filling in the manager's name, id and phone and up to two support entries.
 * Call listeners are attached only after the manager info has been filled in. Each listener dials
 * a number read back from its view or from the fetched data.
 */
package com.velmebex.express.main.search

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.search.data.HotLineReturn
import com.velmebex.express.util.startCall

import com.velmebex.search.api.HotLineApi
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit

class EmergencyPhoneFragment : LoggingFragment() {

    override fun getLayoutRes(): Int {
        return R.layout.fragment_emergency_phone
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        // The back button finishes the whole host activity, not just this fragment.
        requireView().findViewById<TitleBar>(R.id.titleBar).back.setOnClickListener {
            _mActivity.finish()
        }
        val loadingDialog = LoadingDialog(_mActivity)
        // The dialog can't be dismissed by back press or outside touch, so it stays up until the
        // awaited request returns and it is dismissed below, whether or not a response arrived.
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        lifecycleScope.launchWhenCreated {

            // A new Retrofit client is built for each request, using the shared OkHttp client,
            // Gson conversion and the base URL from fetchCallUrl. The awaited result may be null,
            // and then the dialog is still dismissed but no view is filled.
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .baseUrl(fetchCallUrl())
                .build()
                .create(HotLineApi::class.java)
                .getHotLinePhone()
                .awaitFlashResponse()
            loadingDialog.dismiss()
            response?.let { data ->
                if (data.code == 1) {
                    data.data?.let { hotLineReturn ->
                        hotLineReturn.manager_info?.let {
                            requireView().findViewById<TextView>(R.id.managerInfo).text =
                                "${it.name}(${hotLineReturn.manager_info?.staff_info_id})"
                            requireView().findViewById<TextView>(R.id.managerPhone).text =
                                hotLineReturn.manager_info?.phone
                            // Only the first two support entries are shown: index 0 goes to the
                            // support1 views and index 1 to support2, and any further entries are
                            // ignored.
                            hotLineReturn.ops_infos?.forEachIndexed { index, supportInfo ->
                                when (index) {
                                    0 -> {
                                        requireView().findViewById<TextView>(R.id.support1).text =
                                            supportInfo.name
                                        SpannableStringBuilder("${supportInfo.phone} Ext. ${supportInfo.ext_number}").let {
                                            // Only the phone part is coloured. For phone 555 and
                                            // ext 12 the text is "555 Ext. 12" and the span covers
                                            // characters 0 to 3, leaving the extension in the
                                            // default colour.
                                            it.setSpan(
                                                ForegroundColorSpan(resources.getColor(R.color.color_169b)),
                                                0,
                                                supportInfo.phone.length,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                            )
                                            requireView().findViewById<TextView>(R.id.support1Phone).text =
                                                it
                                        }
                                    }
                                    1 -> {
                                        requireView().findViewById<TextView>(R.id.support2).text =
                                            supportInfo.name
                                        SpannableStringBuilder("${supportInfo.phone} Ext. ${supportInfo.ext_number}").let {
                                            it.setSpan(
                                                ForegroundColorSpan(resources.getColor(R.color.color_169b)),
                                                0,
                                                supportInfo.phone.length,
                                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                            )
                                            requireView().findViewById<TextView>(R.id.support2Phone).text =
                                                it
                                        }
                                    }
                                }

                            }
                            bindCallListeners(hotLineReturn)
                        }
                    }

                }
            }
        }

    }

    private fun bindCallListeners(hotLineReturn: HotLineReturn) {
        // The number is recovered from the displayed text by cutting at "Ext" and trimming, so
        // "555 Ext. 12" dials 555. Text without "Ext" is used whole.
        requireView().findViewById<TextView>(R.id.support1Phone).setOnClickListener {
            startCall(
                requireView().findViewById<TextView>(R.id.support1Phone).text.toString()
                    .substringBefore("Ext").trim(), _mActivity
            )
        }
        requireView().findViewById<TextView>(R.id.support2Phone).setOnClickListener {
            startCall(
                requireView().findViewById<TextView>(R.id.support2Phone).text.toString()
                    .substringBefore("Ext").trim(), _mActivity
            )
        }
        // The manager number is taken from the fetched data rather than from the view.
        requireView().findViewById<TextView>(R.id.managerPhone).setOnClickListener {
            startCall(
                hotLineReturn.manager_info?.phone ?: "",
                _mActivity
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
