/*
 * Lists parcel exceptions fetched from the server and opens a detail screen for each one. When the
 * view is ready, it wires the title bar back button and sets up the list with row spacing and a
 * tap handler, then starts the first load. Each load shows a loading dialog, fetches through
 * ParcelService, fills the adapter and sets the list size as the activity result; an empty list
 * closes the activity. When a detail screen returns RESULT_OK, the list is loaded again, so the
 * caller receives the count from the latest fetch.
 */
package com.velmebex.express.bigbar.exception

import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.activity.ShellActivity
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.parcel.ParcelService
import com.velmebex.express.parcel.data.ExceptionInfo
import com.velmebex.ids.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.titlebar.TitleBar
import org.jetbrains.anko.internals.AnkoInternals
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ExceptionListFragment : LoggingFragment() {
    companion object {
        /**
         * onActivityResult does not check this code, so any RESULT_OK from a child activity starts
         * a reload.
         */
        const val REQUEST_CODE_DETAIL = 0x7C
    }

    override fun getLayoutRes(): Int = R.layout.fragment_exception_list

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(ViewIds.titleBar).run {
            back.setOnClickListener {
                _mActivity.finish()
            }
        }

        requireView().findViewById<RecyclerView>(ViewIds.exceptionList).run {
            layoutManager = LinearLayoutManager(this@ExceptionListFragment.context, RecyclerView.VERTICAL, false)
            adapter = ExceptionAdapter()
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    super.getItemOffsets(outRect, view, parent, state)
                    // Position 0 gets no top offset, so the gap appears only between rows; for
                    // example, with three rows only the second and third are pushed down.
                    if (parent.getChildAdapterPosition(view) > 0) {
                        outRect.top = this@ExceptionListFragment.resources
                            .getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_10).toInt()
                    }
                }
            })
        }

        // The cast depends on the ExceptionAdapter set in the block above, so this step must stay
        // after it.
        requireView().findViewById<RecyclerView>(ViewIds.exceptionList).run {
            (adapter as ExceptionAdapter).setClickListener(object : ExceptionAdapter.OnItemClickListener {
                override fun onItemClick(position: Int, item: ExceptionInfo) {
                    // ShellActivity is given the detail fragment's class name and a params bundle
                    // that carries the tapped record.
                    startActivityForResult(
                        AnkoInternals.createIntent(
                            requireActivity(),
                            ShellActivity::class.java,
                            arrayOf<Pair<String, Any?>>(
                                "fragment_class_name" to ExceptionImageFragement::class.java.canonicalName,
                                "params" to Bundle().apply {
                                    putSerializable("exception", item)
                                }
                            )
                        ),
                        REQUEST_CODE_DETAIL
                    )
                }
            })
        }

        // Runs after the click listener is wired, so rows are clickable as soon as data arrives.
        fetchExceptionList()
    }

    private fun fetchExceptionList() {
        val progress = LoadingDialog(_mActivity).apply {
            // The user cannot dismiss the dialog while the request is running; the finally block
            // below closes it whether the request succeeds or throws.
            setCancelable(false)
            show()
        }
        lifecycleScope.launchWhenCreated {
            try {
                // A new Retrofit service is built on every load, while the OkHttp client comes
                // from the shared OKHttpWrapper instance.
                val response = Retrofit.Builder()
                    .client(OKHttpWrapper.getClientInstance())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(fetchCallUrl())
                    .build()
                    .create(ParcelService::class.java)
                    .getExceptionList()
                    .awaitFlashResponse()
                // A null response or null data skips the update, so the list and the activity
                // result stay as they were.
                response?.data?.let { updateExceptionList(it) }
            } finally {
                progress.dismiss()
            }
        }
    }

    private fun updateExceptionList(list: List<ExceptionInfo>) {
        requireView().findViewById<RecyclerView>(ViewIds.exceptionList).run {
            (adapter as ExceptionAdapter).updateData(list)
        }

        // Report the remaining count back to the calling activity
        _mActivity.setResult(
            Activity.RESULT_OK, Intent().apply {
                // For example, a fetch that returns 3 records sets exceptionNumber to 3; the
                // result is set before the empty check, so a closing activity reports 0.
                putExtra("exceptionNumber", list.size)
            })

        if (list.isEmpty()) {
            // When no exceptions remain, the activity closes and the caller receives the count of
            // 0 set just above.
            _mActivity.finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            fetchExceptionList()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
