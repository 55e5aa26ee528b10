/*
 * Lets a developer choose or type the debug API host and reload the downloaded resource
 * configuration. Hosts are stored in PrefsUtils as a JSON string set under DEBUG_HOST_LIST.
 * onViewPrepared seeds that set when it is empty, fills the RecyclerView adapter from it and wires
 * the buttons. Saving typed text and tapping a list row both go through applyDebugHost, which
 * updates BaseURL.debugApiHost, the stored host, the stored set, the adapter and the header text.
 * The refresh button runs a Retrofit call on Dispatchers.Default behind a non-cancelable loading
 * dialog, and it saves the resource version and URL only after the config file downloads.
 */
package com.velmebex.express.main.me

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.call.FlashErrorResponse
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.core.util.prefs.PrefsUtils
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.configuration.ConfigurationService
import com.velmebex.express.core.BaseURL
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.update.R as UpdateR
import com.velmebex.express.weight.adapter.BaseItemAdapter
import com.velmebex.express.weight.adapter.BaseViewHolder
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.widget.dialog.LoadingDialog
import com.velmebex.widget.input.ClearImageEditText
import com.velmebex.widget.titlebar.TitleBar
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.regex.Matcher
import java.util.regex.Pattern

class ChangeBaseUrlFragment : LoggingFragment() {

    /**
     * Set in onViewPrepared; each row is coloured by comparing its host with BaseURL.debugApiHost,
     * so the list must be redrawn whenever that host changes.
     */
    var adapter: BaseItemAdapter<String>? = null
    /**
     * Expects DEBUG_HOST_LIST to already hold a JSON set, which onViewPrepared writes before any
     * click handler can run. Because the list is a set, picking a host that is already present
     * does not add a duplicate. It ends in the same folded state that the toChange toggle produces
     * when it closes the panel.
     */
    private fun applyDebugHost(host: String) {
        BaseURL.debugApiHost = host

        PrefsUtils.addCustomAppProfile("DEBUG_HOST",host)
        val hostListJson = PrefsUtils.getCustomAppProfile("DEBUG_HOST_LIST")
        // Gson yields a read-only Set, so it is copied into a mutable set before the new host is
        // added.
        val hostList = Gson().fromJson<Set<String>>(hostListJson, DebugHostSetToken().type).toMutableSet()
        hostList.add(host)
        adapter?.updateData(hostList)

        PrefsUtils.addCustomAppProfile("DEBUG_HOST_LIST",Gson().toJson(hostList))

        requireView().findViewById<TextView>(ViewIds.tvDebug).text = "开发测试：${BaseURL.debugApiHost}"

        requireView().findViewById<TextView>(ViewIds.toChange).text="修改"
        requireView().findViewById<LinearLayout>(ViewIds.llChange).visibility= View.GONE
    }

    /**
     * 正则实现验证必须是 IP:port 的URL
     */
    fun isURL(str: String): Boolean {
        val pattern: Pattern
        val regExp =
            "http://(([01]?\\d?\\d|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d?\\d|2[0-4]\\d|25[0-5]):\\d{1,}"

        pattern = Pattern.compile(regExp)
        val matcher: Matcher = pattern.matcher(str)
        return matcher.matches()
    }
    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(ViewIds.tvDebug).text ="开发测试："+ BaseURL.debugApiHost


        requireView().findViewById<TextView>(ViewIds.toChange).setOnClickListener {
            // The panel's visibility holds the toggle state; opening the panel relabels the button
            // and fills the input with the current host.
            if (requireView().findViewById<LinearLayout>(ViewIds.llChange).visibility == View.VISIBLE) {
                requireView().findViewById<TextView>(ViewIds.toChange).text="修改"
                requireView().findViewById<LinearLayout>(ViewIds.llChange).visibility= View.GONE
            } else {
                requireView().findViewById<TextView>(ViewIds.toChange).text="完成"
                requireView().findViewById<LinearLayout>(ViewIds.llChange).visibility= View.VISIBLE

                requireView().findViewById<ClearImageEditText>(ViewIds.inputBaseUrl).setText(BaseURL.debugApiHost)

            }
        }
        requireView().findViewById<TextView>(ViewIds.toSave).setOnClickListener {
            hideSoftInput()
            // Only this emptiness check and the value handed to applyDebugHost are trimmed; isURL
            // receives the raw text, so surrounding spaces fail the pattern.
            if ((requireView().findViewById<ClearImageEditText>(ViewIds.inputBaseUrl)).text.toString().trim().isEmpty()) {
                Toast.makeText(requireActivity(), "输入baseUrl，不能为空", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!(isURL((requireView().findViewById<ClearImageEditText>(ViewIds.inputBaseUrl)).text.toString()))) {
                Toast.makeText(requireActivity(), "地址错误", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
                applyDebugHost((requireView().findViewById<ClearImageEditText>(ViewIds.inputBaseUrl)).text.toString().trim())
        }

        requireView().findViewById<TitleBar>(ViewIds.titleBar).back.setOnClickListener {
            hideSoftInput()
            pop()
        }
        requireView().findViewById<TextView>(ViewIds._5_70).setOnClickListener {

            // Fills in a fixed prefix that ends in a colon, so only the port needs to be typed;
            // the prefix alone does not pass isURL until digits follow.
            requireView().findViewById<ClearImageEditText>(ViewIds.inputBaseUrl).setText("http://192.168.5.70:")
        }

        requireView().findViewById<TextView>(ViewIds._resource_address).text = "当前资源:${PrefsUtils.getCustomAppProfile("resource_url")}"
        requireView().findViewById<TextView>(ViewIds._refresh_resource).setOnClickListener {
            // Starts on the main thread so the dialog can be shown; the network work then moves to
            // Dispatchers.Default.
            lifecycleScope.launch {
                val loadingDialog = LoadingDialog(_mActivity)
                loadingDialog.setCancelable(false)
                loadingDialog.show()
                withContext(Dispatchers.Default) {
                    try {

                        Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(ConfigurationService::class.java)
                            .getResource(0)
                            .awaitFlashResponse(false, true)?.run {
                                if (code == 1) {
                                    // takeIf keeps the data only when downloadConfigFile returns
                                    // true, so the prefs and database below change only after a
                                    // successful download.
                                    val config = data.takeIf {
                                        //需要等下载完成
                                        ConfigurationReader.instance().downloadConfigFile(it.download_url)
                                    }
                                    config?.let {
                                        PrefsUtils.addCustomAppProfile("resversion", it.resversion.toString())
                                        PrefsUtils.addCustomAppProfile("resource_url", it.download_url)
                                        ConfigurationReader.instance().updateConfig()
                                        ConfigurationReader.instance().refreshDb()

                                        // The view and the Toast have to be touched on the main
                                        // thread, so the code switches back before updating the
                                        // label.
                                        withContext(Dispatchers.Main) {
                                            requireView().findViewById<TextView>(ViewIds._resource_address).text = "当前资源:${it.download_url}"
                                            Toast.makeText(requireActivity(), "刷新成功", Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                }
                            }
                    } catch (e: FlashErrorResponse) {
                        //仍然无法获取资源版本信息，但是如果本地邮编为空，需要下载新的配置库
                        if (e.errorResponse.code == 100121) {
                            // This runs only for that one error code, and only when the postcode
                            // table has no rows. Other FlashErrorResponse codes are swallowed
                            // silently. Other exception types are not caught here, but the finally
                            // block still runs.
                            if (getFlashAppDatabase().speedPostcodeDao().queryItemCount() == 0L) {
                                ConfigurationReader.instance().refreshDb()
                            }
                        }

                    } finally {
                        loadingDialog.dismiss()
                    }
                }
            }

        }
        adapter = object : BaseItemAdapter<String>(R.layout.item_host) {
            override fun fillData(holder: BaseViewHolder, position: Int, data: String) {
                (holder.findView(R.id._host) as TextView).run {
                    text = data
                    // Highlights the row that matches the current debug host and gives every other
                    // row the default background.
                    setBackgroundColor(
                        if (BaseURL.debugApiHost == data) this@ChangeBaseUrlFragment.resources.getColor(
                            UpdateR.color.color_ffd1
                        ) else this@ChangeBaseUrlFragment.resources.getColor(R.color.color_f8f8)
                    )
                    setOnClickListener {
                        applyDebugHost(data)
                        // After applyDebugHost changes the current host, every visible row has to
                        // re-check its highlight, so the whole adapter is refreshed.
                        notifyDataSetChanged()
                    }
                }


            }

        }
        requireView().findViewById<RecyclerView>(ViewIds._recycler).adapter = adapter
        var hostListJson = PrefsUtils.getCustomAppProfile("DEBUG_HOST_LIST")
        // On first use, or when the stored value is empty, three default hosts are written so that
        // later reads, including applyDebugHost, always find a JSON set.
        if (TextUtils.isEmpty(hostListJson)) {
            hostListJson = Gson().toJson(setOf("http://192.168.0.228:8080", "http://192.168.0.226:8080", "http://192.168.0.224:8080"))
            PrefsUtils.addCustomAppProfile("DEBUG_HOST_LIST",hostListJson)
        }
        // Parses with DebugHostListToken, while applyDebugHost uses DebugHostSetToken; both tokens
        // describe Set<String>.
        val hostList = Gson().fromJson<Set<String>>(hostListJson, DebugHostListToken().type)
        adapter?.updateData(hostList)

    }

    override fun getLayoutRes(): Int {
        return R.layout.fragment_change_url
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
