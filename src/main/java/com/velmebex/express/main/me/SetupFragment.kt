/*
 * Builds a settings screen: the title bar finishes the activity, one row pushes AboutFragment, two
 * rows start update checks, and the logout label opens a confirmation dialog. Confirming calls the
 * logout endpoint through a Retrofit service built on the shared OkHttp client. If the view still
 * exists, logout then clears the message token, app config, stored user info, tracking alarm and
 * watermark bitmap before restarting the task at LoginActivity.
 */
package com.velmebex.express.main.me

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.velmebex.core.app.ExpressApplication
import com.velmebex.core.app.fetchCallUrl
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.core.net.extensions.awaitFlashResponse
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.login.LoginService
import com.velmebex.express.message.MessageTokenRegister
import com.velmebex.express.update.checkUpdate
import com.velmebex.express.update.getUpdateList
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.watermark_lib.WatermarkRenderer
import com.velmebex.express.courier.R.id as ViewIds
import com.velmebex.location.api.FlashTrackClient
import com.velmebex.widget.dialog.HintDialog
import com.velmebex.widget.titlebar.TitleBar
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class SetupFragment : LoggingFragment() {
    override fun getLayoutRes(): Int {
        return R.layout.fragment_steup
    }

    override fun onViewPrepared(rootView: View?, savedInstanceState: Bundle?) {
        requireView().findViewById<TitleBar>(ViewIds.setup_title).setOnclick {
            _mActivity.finish()
        }
        requireView().findViewById<LinearLayout>(ViewIds.ll_setup)
            .setOnClickListener { start(AboutFragment()) }
        //logout
        requireView().findViewById<TextView>(ViewIds.tv_logout).setOnClickListener {
            val hintDialog = HintDialog(_mActivity)
            hintDialog.setMessage(resources.getString(R.string.logout_confirm))
            // The left button confirms the logout and the right button runs no code.
            hintDialog.setListener(object : HintDialog.ButtonClickListener {
                override fun leftClick() {
                    // launchWhenCreated suspends the block while the lifecycle is below CREATED
                    // and cancels it when the fragment's lifecycle is destroyed.
                    lifecycleScope.launchWhenCreated {
                        // A new Retrofit instance is built on each confirmation, using whatever
                        // base URL fetchCallUrl returns at that moment.
                        Retrofit.Builder()
                            .client(OKHttpWrapper.getClientInstance())
                            .addConverterFactory(GsonConverterFactory.create())
                            .baseUrl(fetchCallUrl())
                            .build()
                            .create(LoginService::class.java)
                            .logoutToNetWork().awaitFlashResponse()
                        // The await can resume after the user has left the screen, so local logout
                        // only runs while the fragment is attached and its logout view still
                        // resolves.
                        if (!isDetached && view?.findViewById<TextView>(ViewIds.tv_logout) != null) {
                            logout()
                        }
                    }
                }

                override fun rightClick() {

                }
            })
            hintDialog.show()
        }

        //打包时间
        val pkgTime = requireView().findViewById<TextView>(ViewIds.pkgTime)
        pkgTime.setText("打包时间：2021-04-12 22:24:59")

        // Both update rows call their update functions from a lifecycleScope coroutine rather than
        // directly in the click listener.
        requireView().findViewById<LinearLayout>(ViewIds._check_update).setOnClickListener {
            lifecycleScope.launchWhenCreated {
                _mActivity.checkUpdate()
            }
        }
        requireView().findViewById<LinearLayout>(ViewIds._check_update_list)
            .setOnClickListener {
                lifecycleScope.launchWhenCreated {
                    getUpdateList(_mActivity)
                }
            }
    }

    private fun logout() {
        // Returns without clearing anything if the view is already gone.
        if (view?.findViewById<TitleBar>(ViewIds.setup_title) == null) return
        //注销MessageToken
        MessageTokenRegister.sendRegistrationToServer("")
        Thread.sleep(200)
        ExpressApplication.instance().mConfig.unConfig(ExpressApplication.instance())
        //清除用户信息
        UserDataServiceFileImpl.getInstance().clearUserInfo()
        FlashTrackClient.INSTANCE.cancelTrackAlarm()
        //注销WaterResource
        WatermarkRenderer.waterBitmap = null
        // makeRestartActivityTask clears the current task so LoginActivity becomes its root, and
        // the boolean extra logout is set to true for that screen.
        val intent = Intent.makeRestartActivityTask(ComponentName(_mActivity, LoginActivity::class.java))
        intent.putExtra("logout", true)
        startActivity(intent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
