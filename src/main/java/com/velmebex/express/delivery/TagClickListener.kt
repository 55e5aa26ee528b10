/*
 * Handles taps on the delivery difficulty tags by dispatching on the tapped tag's id to a check,
 * dialog, hint or follow-up screen. It keeps the chosen tag in the fragment's markInfo and then
 * calls judgeSubmit. Tapping the tag that is already chosen clears markInfo instead. Several
 * branches start a coroutine on the fragment's lifecycle scope, so their checks and screens run
 * after onTagClick has returned. Each such branch clears the difficultMark selection 500 ms after
 * opening the next screen.
 */
package com.velmebex.express.delivery

import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.common.res.R
import com.velmebex.express.delivery.basetag.BaseTagFragment
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagFlowLayout
import java.util.HashSet
import org.jetbrains.anko.alert

class TagClickListener(private val fragment: DeliveryTagFragment) : TagFlowLayout.OnTagClickListener{
    override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
        // Empties the selection of the flowMark layout before the tap is handled, so that group
        // never keeps a selection alongside the tapped tag; if the fragment has no view yet, the
        // safe calls skip this.
        fragment.view?.findViewById<TagFlowLayout>(R.id.flowMark)?.adapter?.setSelectedList(
            HashSet<Int>()
        )//清空flowmark
        // A tap on the current choice deselects it: with markInfo equal to listDifficultMark[3],
        // tapping position 3 gives null and ends at the bottom lines with markInfo cleared; any
        // other position gives that tag.
        val item = if (fragment.markInfo == fragment.listDifficultMark[position]) {
            //移除
            null
        } else {
            //添加
            fragment.listDifficultMark[position]
        }
        item?.run {
            // Cleared first, so branches that only start a coroutine or show a hint leave no tag
            // chosen when judgeSubmit runs below.
            fragment.markInfo = null


            when (this.id) {
                78L -> {
                    // launchWhenCreated runs the block only once the fragment lifecycle has
                    // reached at least CREATED; TagClickPhoneCheck receives the fragment and tag
                    // and is invoked as a function.
                    fragment.lifecycleScope.launchWhenCreated {
                        TagClickPhoneCheck(fragment, this@run)()
                    }
                }
                75L -> {
                    fragment.lifecycleScope.launchWhenCreated {
                        //联系第三方
                        val loadingDialog = LoadingDialog(fragment.requireActivity())
                        // A non-cancelable loading dialog stays up while phoneNumberError runs for
                        // the recent_pno, and it is dismissed before the result is used.
                        loadingDialog.setCancelable(false)
                        loadingDialog.show()
                        val checkError = fragment.phoneNumberError(fragment.mDeliveryData.recent_pno)
                        loadingDialog.dismiss()
                        if (checkError) {
                            // Unlike the 73 and 76 branches, this one stores the tag as markInfo
                            // before opening the photo screen.
                            fragment.markInfo = this@run
                            // Request code 18 marks results from PhotoTitleFragment; the arguments
                            // pass the tag text and id plus task_id and chooseTag copied from this
                            // fragment's own arguments, defaulting to "" and false.
                            fragment.startForResult(
                                PhotoTitleFragment().apply {
                                    arguments = Bundle().apply {
                                        putString("title", this@run.text)
                                        putLong("markId", this@run.id)
                                        putString(
                                            "task_id",
                                            fragment.requireArguments().getString("task_id", "")
                                        )
                                        putBoolean(
                                            "chooseTag",
                                            fragment.requireArguments()
                                                .getBoolean("chooseTag", false)
                                        )
                                    }
                                }, 18
                            )
                            // After the next screen is started, the difficultMark choice is
                            // cleared 500 ms later by posting to that view.
                            fragment.requireView().findViewById<TagFlowLayout>(R.id.difficultMark)
                                .postDelayed({
                                fragment.clearChoose()
                            }, 500)

                        } else {
                            // When the check fails, hintDailePhone gets the tag and a message
                            // asking the courier to contact a third party.
                            fragment.hintDailePhone(this@run, fragment.getString(R.string.delivery_tag_is_need_contact_three))
                        }
                    }
                }
                73L ->{
                    fragment.lifecycleScope.launchWhenCreated {
                        val loadingDialog = LoadingDialog(fragment.requireActivity())
                        loadingDialog.setCancelable(false)
                        loadingDialog.show()
                        // addressErrorEnable decides whether RemarkAndPhotoFragment opens;
                        // markInfo stays null from the earlier reset in this branch.
                        val checkError = fragment.addressErrorEnable(fragment.mDeliveryData.recent_pno)
                        loadingDialog.dismiss()
                        if (checkError) {
                            // Uses request code 20, the same one the 76 branch uses for
                            // PhotoEvidenceFragment.
                            fragment.startForResult(
                                RemarkAndPhotoFragment().apply {
                                    arguments = Bundle().apply {
                                        putString("title", this@run.text)
                                        putLong("markId", this@run.id)
                                        putString(
                                            "task_id",
                                            fragment.requireArguments().getString("task_id", "")
                                        )
                                        putBoolean(
                                            "chooseTag",
                                            fragment.requireArguments()
                                                .getBoolean("chooseTag", false)
                                        )
                                    }
                                }, 20
                            )
                            fragment.requireView().findViewById<TagFlowLayout>(R.id.difficultMark)
                                .postDelayed({
                                    fragment.clearChoose()
                                }, 500)
                        } else {
                            fragment.hintDailePhone(this@run, fragment.getString(R.string.today_must_have_correct_durate_time))
                        }
                    }
                }
                74L -> {
                    // Only shows a hint; markInfo stays null, so judgeSubmit below runs with no
                    // tag chosen.
                    fragment.hintDailePhone(this, fragment.getString(R.string.tagHint))
                }
                2L -> {
                    // Stores the tag, then lets the fragment pick a reject style labelled with the
                    // tag text.
                    fragment.markInfo = this
                    fragment.chooseRejectStyle(this.text)
                }
                76L -> {
                    fragment.lifecycleScope.launchWhenCreated {
                        val loadingDialog = LoadingDialog(fragment.requireActivity())
                        loadingDialog.setCancelable(false)
                        loadingDialog.show()
                        // Same gate as the 73 branch, but it opens PhotoEvidenceFragment and shows
                        // a different hint on failure.
                        val checkError = fragment.addressErrorEnable(fragment.mDeliveryData.recent_pno)
                        loadingDialog.dismiss()
                        if (checkError) {
                            fragment.startForResult(
                                PhotoEvidenceFragment().apply {
                                    arguments = Bundle().apply {
                                        putString("title", this@run.text)
                                        putLong("markId", this@run.id)
                                        putString(
                                            "task_id",
                                            fragment.requireArguments().getString("task_id", "")
                                        )
                                        putBoolean(
                                            "chooseTag",
                                            fragment.requireArguments()
                                                .getBoolean("chooseTag", false)
                                        )
                                    }
                                }, 20
                            )
                            fragment.requireView().findViewById<TagFlowLayout>(R.id.difficultMark)
                                .postDelayed({
                                    fragment.clearChoose()
                                }, 500)
                        } else {
                            fragment.hintDailePhone(this@run, fragment.getString(R.string.custmerChangeTimeTagHint))
                        }
                    }
                }

                BaseTagFragment.DISTRIBUTE_ERROR -> {//分拣错误
                    // When dst_district_default is true, the choice waits for the user in an
                    // alert; otherwise the tag is chosen at once.
                    if (fragment.mDeliveryData.dst_district_default == true) {
                        fragment.requireActivity().alert {
                            this.message = fragment.getString(R.string.current_parcel_is_99_courier)
                            this.positiveButton(fragment.getString(R.string.confirm)) {
                                // Confirm keeps this tag as markInfo and submits.
                                fragment.markInfo = this@run
                                fragment.judgeSubmit()
                            }
                            this.negativeButton(fragment.getString(R.string.cancel)) {
                                // Cancel drops the tag and empties both tag layouts before
                                // submitting, so nothing is left selected.
                                fragment.markInfo = null
                                val s: TagFlowLayout? = fragment.view?.findViewById(R.id.flowMark)
                                s?.adapter?.setSelectedList(
                                    HashSet<Int>()
                                )
                                val d: TagFlowLayout? = fragment.view?.findViewById(R.id.difficultMark)
                                d?.adapter?.setSelectedList(
                                    HashSet<Int>()
                                )
                                fragment.judgeSubmit()
                            }
                        }.show()
                        // Returning here skips the judgeSubmit below, so in this case only the
                        // alert buttons submit.
                        return
                    } else {
                        fragment.markInfo = this
                        fragment.judgeSubmit()
                    }
                }
                else -> {
                    // Any id not listed above is simply recorded as the chosen tag.
                    fragment.markInfo = this

                }
            }
            // Runs right after the when for every branch except the alert path; for branches that
            // launch a coroutine it runs before the coroutine's check finishes.
            fragment.judgeSubmit()
            return
        }
        // Reached only on deselection, when item is null, so markInfo becomes null before
        // submitting.
        fragment.markInfo = item
        fragment.judgeSubmit()
    }
}
