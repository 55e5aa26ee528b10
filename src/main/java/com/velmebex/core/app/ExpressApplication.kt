/*
 * An Application that loads the AppConfigInterface class named in the manifest meta-data, or a
 * default, registers itself with AppContext and PrefsUtils, and chooses serverMode from the
 * environment type. Its lifecycle callbacks record the last resumed activity and count started
 * activities, so onAppToFront and onAppToBackend fire when that count moves between zero and one.
 * Outside Online builds, each activity gets a draggable badge. In Develop builds the badge opens a
 * server picker that saves the choice and restarts the process.
 */
package com.velmebex.core.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.multidex.MultiDexApplication
import com.velmebex.core.R
import com.velmebex.core.util.prefs.PrefsUtils
import org.jetbrains.anko.selector
import kotlin.math.abs

open class ExpressApplication : MultiDexApplication(), ApplicationService {

    /**
     * The value is computed on first access, which happens in onCreate after instance is set. If
     * it were read earlier, instance would be null, the meta-data would be null and the default
     * class would be used.
     */
    val mConfig by lazy {
        val appMetaData =
            instance?.packageManager?.getApplicationInfo(packageName, PackageManager.GET_META_DATA)?.metaData

        var appConfigClassName = appMetaData?.getString(APP_CONFIG_CLASS_KEY)

        if (appConfigClassName.isNullOrEmpty()) {
            appConfigClassName = "com.velmebex.core.app.DefaultAppConfigImpl"
        }
        try {
            // The class is instantiated through its no-arg constructor. Any failure, including a
            // class that does not implement AppConfigInterface, becomes the same meta-data
            // RuntimeException and the original cause is dropped.
            val appConfigClass = Class.forName(appConfigClassName!!)
            appConfigClass.newInstance() as AppConfigInterface
        } catch (e: Exception) {
            throw RuntimeException("meta data '$APP_CONFIG_CLASS_KEY' is required in AndroidManifest.xml")
        }
    }

    override fun attachBaseContext(base: Context?) {
        // PrefsUtils gets the base context here and is injected again with the application itself
        // in onCreate.
        PrefsUtils.injectContext(base)
        super.attachBaseContext(base)
    }

    override fun onCreate() {
        super.onCreate()
        // instance must be set before mConfig is first read, because the lazy block reaches
        // packageManager through it.
        instance = this
        AppContext.init(this)
        PrefsUtils.injectContext(this)
        mConfig.config(this)
        if (mConfig.envType == BuildEnvType.Develop) {
            // In Develop, the saved "env" value from the server picker overrides the default "0".
            // Training forces "2", and Online keeps "0".
            val env = PrefsUtils.getCustomAppProfile("env")
            if (env != null) {

                serverMode = env

            }
        }else if (mConfig.envType == BuildEnvType.Training) {
            serverMode = "2"
        }
        registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                if (mConfig.envType != BuildEnvType.Online) {

                    addDemoView(activity)
                }
            }

            override fun onActivityResumed(activity: Activity) {

                // The reference is kept until another activity resumes, because pause and destroy
                // do not clear it.
                mTopActivity = activity
            }

            override fun onActivityStarted(activity: Activity) {

                // count holds the number of started but not yet stopped activities. When A opens
                // B, B starts (count 2) before A stops (count 1), so neither hook fires.
                if (count == 0) {//后台唤醒
                    mConfig.onAppToFront(activity)
                }
                ++count
            }

            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStopped(activity: Activity) {

                --count//切至后台
                if (count == 0) {
                    mConfig.onAppToBackend(activity)
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.e("Tag", activity.toString())
            }

            override fun onActivityDestroyed(activity: Activity) {
            }
        })
    }

    override fun onTerminate() {
        super.onTerminate()
        mConfig.unConfig(this)
    }

    fun addDemoView(activity: Activity?) {
        val windowView = activity?.findViewById<View>(android.R.id.content)
        if (windowView is FrameLayout && activity != null) {
            // The work is posted because onActivityCreated runs inside the activity's onCreate,
            // and the posted runnable runs later on the main thread.
            windowView.post {
                val tag = 0x01000111
                // The tag marks the badge so that a second post for the same content view adds
                // nothing.
                if (windowView.findViewWithTag<View>(tag) != null) {
                    return@post
                }
                val iv = ImageView(activity)
                iv.setImageResource(
                    if (mConfig.envType == BuildEnvType.Training)
                        R.drawable.train_help
                    else
                        R.drawable.fragmentation_help
                )
                val resources = activity.resources
                // size is 18dp in pixels. At a density of 2.0, size is 36, so the badge is 72px
                // square with a 108px top margin, a 36px right margin and a 9px drag slop.
                val size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, resources.displayMetrics).toInt()
                val params = FrameLayout.LayoutParams(size * 2, size * 2)
                params.gravity = Gravity.END
                params.topMargin = size * 3
                params.rightMargin = size
                iv.layoutParams = params
                iv.setTag(tag)
                windowView.addView(iv)
                iv.setOnTouchListener(DraggableTouchListener(iv, size / 4))
                // In Training builds the badge can only be dragged and offers no server picker.
                if (mConfig.envType == BuildEnvType.Training) {
                    return@post
                }
                iv.setOnClickListener {

                    // The picker index (0, 1 or 2) is stored directly as serverMode, and the
                    // current mode is marked with an asterisk.
                    activity.selector(
                        "Please select a server",
                        listOf(
                            "Online ${if (serverMode == "0") "*" else ""}",
                            "Development ${if (serverMode == "1") "*" else ""}",
                            "Training ${if (serverMode == "2") "*" else ""}"
                        )
                    ) { _, i ->
                        serverMode = i.toString()
                        PrefsUtils.addCustomAppProfile("env", i.toString())
                        // The API host is recomputed by the config with default arguments and
                        // passed to ExpressConfigHelper.
                        ExpressConfigHelper.init(instance).withApiHost(mConfig.getAppHostUrl())
                        val intent =
                            instance().packageManager.getLaunchIntentForPackage(instance().packageName)
                        // The launcher intent is started and then this process is killed, so the
                        // app starts again in a fresh process under the new mode.
                        intent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                        instance().startActivity(intent)
                        android.os.Process.killProcess(android.os.Process.myPid())
                    }


                }
            }
        }
    }

    var mTopActivity: Activity? = null
         /**
          * Changed only by the start and stop callbacks.
          */
         var count = 0

    override fun getAppConfig() = mConfig

    override fun getTopActivity(): Activity? {
        return mTopActivity
    }

    /**
     * Moves the view with the finger while keeping the offset from the grab point. Movement within
     * touchSlop of the down point keeps a click pending.
     */
    private inner class DraggableTouchListener(private val view: View, private val touchSlop: Int) : View.OnTouchListener {

        private var clickPending: Boolean = false
        private var downRawX: Float = 0.toFloat()
        private var downRawY: Float = 0.toFloat()
        private var dragOffsetX: Float = 0.toFloat()
        private var dragOffsetY: Float = 0.toFloat()


        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val x = event.rawX
            val y = event.rawY

            when (event.action) {
                MotionEvent.ACTION_MOVE -> {
                    // Once a move leaves the slop, clickPending stays false for the rest of the
                    // gesture, so later small moves also drag.
                    if (abs(x - downRawX) < touchSlop && abs(y - downRawY) < touchSlop && clickPending) {
                        clickPending = true
                        return true
                    }
                    clickPending = false
                    // Example: with view.x at 500 and DOWN at rawX 520, the offset is -20, so a
                    // move to 600 places the view at 580.
                    val dragX = event.rawX + dragOffsetX
                    val dragY = event.rawY + dragOffsetY
                    view.x = dragX
                    view.y = dragY
                    return true
                }
                MotionEvent.ACTION_DOWN -> {
                    clickPending = true
                    downRawX = x
                    downRawY = y
                    dragOffsetX = view.x - event.rawX
                    dragOffsetY = view.y - event.rawY
                    return true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (event.action == MotionEvent.ACTION_UP && x - downRawX < touchSlop && clickPending) {
                        // The click fires only on UP, and only if no drag cleared clickPending.
                        view.performClick()
                    }
                }
                else -> return false
            }
            return true
        }
    }

    companion object {
        /**
         * The values are "0" for Online, "1" for Development and "2" for Training. onCreate, the
         * picker and getServerMode all share this value.
         */
        internal var serverMode = "0"
        internal var instance: ExpressApplication? = null
        /**
         * This throws if it is called before onCreate has assigned instance.
         */
        fun instance() = instance!!

        private const val APP_CONFIG_CLASS_KEY = "com.velmebex.express.core.AppConfigImpClass"


        /**
         * Any unrecognised string falls back to ONLINE.
         */
        fun getServerMode(): ServerMode = when (serverMode) {
            "0" -> ServerMode.ONLINE
            "1" -> ServerMode.DEVELOP
            "2" -> ServerMode.TRAINING
            else -> ServerMode.ONLINE
        }
    }
}
