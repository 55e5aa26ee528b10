/*
 * Fills in a profile detail screen: it shows the cached user's name and id, wires entries that
 * open web pages or a password-confirm screen, and shows or hides the wage and car entries based
 * on fields of the cached user info. For van couriers, or users with job_title 1015 or 13, it asks
 * the server whether car info exists. It does this when the view is prepared and again on each
 * activity result, and toggles a hint from the reply. No state is kept on the fragment itself;
 * everything comes from the user-info singleton.
 */
package com.velmebex.express.main.me

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velmebex.BackYardShellActivity
import com.velmebex.backyard.passconfirm.PasswordConfirmFragment
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.news.NewsService
import com.velmebex.express.news.data.HaveCar
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.web.FlashWebActivity
import com.velmebex.widget.dialog.LoadingDialog
import kotlinx.android.synthetic.main.fragment_detail_info.*
import org.jetbrains.anko.startActivity
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DetailInfoFragment : LoggingFragment() {
    override fun getLayoutRes(): Int = R.layout.fragment_detail_info

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        titleBar.back.setOnClickListener {
            this._mActivity.onBackPressed()
        }
        // When userInfo is null, let yields null, so the field is set to empty text.
        nameId.tvMiddle.text = UserDataServiceFileImpl.getInstance().userInfo?.let {
            "${it.staff_info_name}/${it.staff_info_id}"
        }
        basicInfo.setOnClickListener {
            // The page is picked by the hash route appended to the configured host URL.
            requireActivity().startActivity<FlashWebActivity>(
                FlashWebActivity.WEB_PARAM_URL to ExpressApplication.instance().mConfig.getAppHostUrl(false) + "#/BasicInfo"
            )
        }
        wageInfo.setOnClickListener {
            // The shell activity hosts the fragment named by this class name, so wage details sit
            // behind a password confirmation.
            requireActivity().startActivity<BackYardShellActivity>(
                "fragment_class_name" to PasswordConfirmFragment::class.java.canonicalName
            )
        }
        carInfoInput.setOnClickListener {
            requireActivity().startActivity<FlashWebActivity>(
                FlashWebActivity.WEB_PARAM_URL to "${fetchCallUrl(false)}#/VehicleInfo.pages"
            )
        }
        // Uses the same three conditions as the load below; keep them in sync so the entry is
        // visible exactly when car info is fetched.
        carInfoInput.visibility =
            if (UserDataServiceFileImpl.getInstance().userInfo?.van_courier == true
                || UserDataServiceFileImpl.getInstance().userInfo?.job_title == 1015
                || UserDataServiceFileImpl.getInstance().userInfo?.job_title == 13
            ) View.VISIBLE else View.GONE
        // A null userInfo fails every branch and falls through to else, so no request is made.
        when {
            UserDataServiceFileImpl.getInstance().userInfo?.van_courier == true -> loadHaveCarInfo()
            UserDataServiceFileImpl.getInstance().userInfo?.job_title == 1015 -> loadHaveCarInfo()
            UserDataServiceFileImpl.getInstance().userInfo?.job_title == 13 -> loadHaveCarInfo()
            else -> {
            }
        }
        if (UserDataServiceFileImpl.getInstance().userInfo?.wage_display == true) {
            wageInfo.visibility = View.VISIBLE
        } else {
            wageInfo.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Repeats the load check on any result delivered here, so the hint reflects the server's
        // current answer.
        when {
            UserDataServiceFileImpl.getInstance().userInfo?.van_courier == true -> loadHaveCarInfo()
            UserDataServiceFileImpl.getInstance().userInfo?.job_title == 1015 -> loadHaveCarInfo()
            UserDataServiceFileImpl.getInstance().userInfo?.job_title == 13 -> loadHaveCarInfo()
            else -> {
            }
        }
    }

    // Shows the car info hint only when the lookup succeeds (code 1) with exist = "0".
    private fun loadHaveCarInfo() {
        val loadingDialog = LoadingDialog(this@DetailInfoFragment._mActivity)
        // Not cancelable, so the dialog stays up until the request finishes.
        loadingDialog.setCancelable(false)
        loadingDialog.show()

        // The block runs only while the lifecycle is at least CREATED and is suspended otherwise.
        lifecycleScope.launchWhenCreated {
            // Prefers the carInfo-specific URL and falls back to the default one when that returns
            // null.
            val url = fetchCallUrl(true, "carInfo") ?: fetchCallUrl()

            // A new Retrofit instance is built per call, reusing the shared OkHttp client from the
            // wrapper.
            val response = Retrofit.Builder()
                .client(OKHttpWrapper.getClientInstance())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .build()
                .create(NewsService::class.java)
                .getHaveCarInfo()
                .awaitFlashResponse()

            loadingDialog.dismiss()
            // A null response hides the hint; the safe call skips the update when the view lookup
            // returns null.
            carInputInfoHint?.visibility =
                if (response?.code == 1 && response.data.exist == "0") {
                    View.VISIBLE
                } else View.GONE
        }
    }

}
