/*
 * Fetches hotline phone numbers and turns them into tappable links inside the fragment's note
 * text. A Retrofit client is built on each call, on the shared OkHttp client with Gson conversion.
 * The result is used only when its code is 1 and manager_info is present. The ops phones are
 * joined, formatted into a string resource and coloured as one block, then split back so each
 * number gets its own confirm-before-call link. It calls requireView, so the fragment's view must
 * exist when it runs.
 */
package com.velmebex.express.issue

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.update.R
import com.velmebex.express.util.startCall
import com.velmebex.ids.R as ViewIds
import com.velmebex.search.api.HotLineApi
import org.jetbrains.anko.alert
import retrofit2.Retrofit

/**
 * Loads the hotline phones and shows them in the note as links that start a call.
 */
suspend fun ReportKitIssueFragment.showHotLineNote() {
    val retrofit = Retrofit.Builder()
            .client(OKHttpWrapper.getClientInstance())
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .baseUrl(fetchCallUrl())
            .build();
    val proService = retrofit.create(HotLineApi::class.java)
    val bodyCall = proService.getHotLinePhone()
    val result = bodyCall.awaitFlashResponse()
    // A null result fails this check, so nothing is shown and the note keeps its old text.
    if (result?.code == 1) {
        val hotLineReturn = result.data
        if (hotLineReturn?.manager_info != null) {
            // joinToString uses ", " by default, so phones 400 and 800 become "400, 800", and that
            // whole string is what the template receives.
            hotLineReturn.ops_infos?.map { it.phone }?.joinToString { it }?.let {
                val fullNote = getString(com.velmebex.express.courier.R.string.kit_issue_feedback).format(it)
                requireView().findViewById<TextView>(ViewIds.id.fragment_rki_note).apply {
                    text = SpannableStringBuilder(fullNote).apply {
                        // This colours the whole phone list as one block; the clickable spans
                        // added below sit on top of it, one per number.
                        setSpan(
                                ForegroundColorSpan(this@showHotLineNote.resources.getColor(R.color.color_0e91)),
                                fullNote.indexOf(it),
                                fullNote.indexOf(it) + it.length,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )

                        // Splitting on the same ", " separator recovers each number. indexOf finds
                        // the first match, so a repeated number links only its first copy.
                        val lines = it.split(", ")
                        lines.forEach { curLine ->
                            setSpan(object : ClickableSpan() {
                                override fun onClick(widget: View) {
                                    // Tapping a number opens a confirm dialog, and only the
                                    // positive button dials that number.
                                    requireActivity().alert {
                                        message = getString(com.velmebex.express.courier.R.string.confirm_call)
                                        positiveButton(com.velmebex.express.update.R.string.confirm) {
                                            startCall(curLine, _mActivity)
                                        }
                                        negativeButton(com.velmebex.express.update.R.string.cancel) { }
                                    }.show()
                                }

                                // This replaces the default link look, using the same colour as
                                // the block span and no underline.
                                override fun updateDrawState(ds: TextPaint) {
                                    super.updateDrawState(ds)
                                    ds.color = this@showHotLineNote.resources.getColor(R.color.color_0e91)
                                    ds.isUnderlineText = false
                                }
                            }, fullNote.indexOf(curLine), fullNote.indexOf(curLine) + curLine.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }

                // Without LinkMovementMethod the TextView does not pass taps to the
                // ClickableSpans.
                requireView().findViewById<TextView>(ViewIds.id.fragment_rki_note).apply {
                    movementMethod = LinkMovementMethod.getInstance();
                }

            }
        }
    }
}
