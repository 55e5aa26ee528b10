/*
 * Lets the courier pick one colleague from a list fetched from the server and returns that
 * colleague's id and name to the caller as a fragment result. onViewPrepared stores the root view,
 * then starts the load and wires the back button. The load shows a loading dialog, awaits
 * TaskService.getColleague(), then fills a TagFlowLayout and attaches the tag-click and confirm
 * handlers. Those two handlers share the selection index mPosition. Server errors either trigger a
 * re-login or are shown as a toast.
 */
package com.velmebex.express.bigbar.courier

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.login.Login
import com.velmebex.express.task.TaskService
import com.velmebex.express.task.data.ColleagueData
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.flowlayout.FlowLayout
import com.velmebex.widget.flowlayout.TagAdapter
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ChoseColleagueFragment:LoggingFragment() {
    lateinit var mRootView: View
    /**
     * Index of the selected colleague in the fetched list, or -1 when nothing is selected. The tag
     * listener writes it and the confirm button reads it.
     */
    var mPosition = -1

    companion object {
        const val REQUEST_CODE = 1122
        /**
         * Bundle keys for the result: the colleague id goes in as an Int and the name as a String.
         */
        const val COLLEAGUE_ID_KEY = "colleague_id"
        const val COLLEAGUE_NAME_KEY = "colleague_name"
    }


    private fun getColleagueData() {

        // The dialog is dismissed in the finally block, so it closes whether the request succeeds
        // or throws.
        var loadingDialog = LoadingDialog(_mActivity)
        loadingDialog.show()
        lifecycleScope.launchWhenCreated {
            try {
                // A Retrofit instance is built for each load on the shared OkHttp client with
                // Gson. awaitFlashResponse suspends until the call ends, and the
                // FlashErrorResponse it can throw is caught below.
                var colleagueData = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance()).addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl()).build()
                    .create(TaskService::class.java).getColleague().awaitFlashResponse()
                var fl_colleague = mRootView.findViewById<TagFlowLayout>(R.id.fl_colleague)
                fl_colleague?.run {
                    if (colleagueData != null && colleagueData!!.data != null) {
                        // An empty list only shows a toast, so no adapter or confirm handler is
                        // attached.
                        if (colleagueData?.data!!.size == 0) {
                            Toast.makeText(requireActivity(), R.string.no_colleague, Toast.LENGTH_SHORT).show()
                        } else {
                            // Each ColleagueData item is rendered as one item_collegue view
                            // showing its id and name.
                            adapter = object : TagAdapter<ColleagueData>(colleagueData?.data!!) {
                                override fun getView(parent: FlowLayout, position: Int, t: ColleagueData): View {

                                    var view = View.inflate(this@ChoseColleagueFragment.context, R.layout.item_collegue, null)
                                    view.findViewById<TextView>(R.id.colleague_id).setText(t.id.toString())
                                    view.findViewById<TextView>(R.id.colleague_name).setText(t.name)

                                    return view
                                }
                            }
                            setOnTagClickListener(object : TagFlowLayout.OnTagClickListener{
                                override fun onTagClick(view: View, position: Int, parent: FlowLayout) {
                                    // Tapping the selected tag again clears the selection. For
                                    // example, with mPosition 2, a tap on 2 gives -1 and disables
                                    // confirm, while a tap on 3 gives 3 and enables it.
                                    mPosition = if(position == mPosition) -1 else position
                                    mRootView.findViewById<TextView>(R.id.transfer_confrim).isEnabled = mPosition != -1
                                }
                            })

                            mRootView.findViewById<TextView>(R.id.transfer_confrim).setOnClickListener {
                                if (mPosition == -1){
                                    Toast.makeText(requireActivity(), R.string.hint_choose_colleague, Toast.LENGTH_SHORT).show()
                                } else {
                                    var bundle = Bundle().apply {
                                        // mPosition indexes the same list given to the adapter, so
                                        // the tag position maps directly to the colleague.
                                        putInt(COLLEAGUE_ID_KEY, colleagueData?.data!![mPosition].id)
                                        putString(COLLEAGUE_NAME_KEY, colleagueData?.data!![mPosition].name)
                                    }
                                    // The result is set with RESULT_OK before the fragment is
                                    // popped through a back press.
                                    setFragmentResult(Activity.RESULT_OK,bundle)
                                    _mActivity.onBackPressed()
                                }
                            }
                        }
                    }
                }
            } catch ( e: FlashErrorResponse) {
                // Error code 100112 starts a re-login, and any other code shows the server's
                // message in a long toast.
                when (e.errorResponse.code) {
                    100112 -> Login.instance.reLogin()
                    else -> {
                        var msg = e.errorResponse.message
                        Toast.makeText(requireActivity(), msg, Toast.LENGTH_LONG).show()
                    }
                }

            } finally {
                loadingDialog.dismiss()
            }

        }
    }

    private fun initListener() {
        mRootView.findViewById<TitleBar>(R.id.transfer_title).back.setOnClickListener {
            _mActivity.onBackPressed()
        }
    }

    override fun getLayoutRes(): Int {
        return R.layout.deliverytransfer_order
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {

        // The root view is stored first because the loader and the listeners find their views
        // through it.
        mRootView = view!!
        getColleagueData()
        initListener()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
