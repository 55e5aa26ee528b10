/*
 * Runs as a started service that shows a floating kits panel as an overlay window. onCreate
 * fetches the WindowManager. Each start command inflates layout_flash_desk_kits as a ViewContainer
 * and attaches a KitsKeyHandler. It then adds the container as a translucent, wrap-content window
 * on the right edge, vertically centred. START_STICKY asks the system to recreate the service
 * after it is killed.
 */
package com.velmebex.express.comonkits

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager

import com.velmebex.express.courier.R

class KitsService : Service() {
    private var windowManager: WindowManager? = null
    private var viewContainer: ViewContainer? = null

    companion object {

        fun start(context:Context){
            context.startService(Intent(context, KitsService::class.java))
        }
    }

    private fun showKitsView() {

        // Removing the previous container first stops repeated start calls from stacking overlays,
        // so only the latest one stays attached.
        if (viewContainer != null) windowManager?.removeView(viewContainer)
        viewContainer = View.inflate(applicationContext, R.layout.layout_flash_desk_kits, null) as ViewContainer
        viewContainer?.setKeyEventHandler(KitsKeyHandler())
        // Overlay window type depends on the platform version
        val params = WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) WindowManager.LayoutParams.TYPE_TOAST else WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT)
        params.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        // The !! relies on onCreate having set windowManager, and the service lifecycle calls
        // onCreate before onStartCommand.
        windowManager!!.addView(viewContainer, params)
    }

    override fun onCreate() {
        super.onCreate()
        windowManager = application.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        showKitsView()
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
