/*
 * Checks installed apps against a whitelist from a pluggable manager and, when unlisted non-system
 * apps exist, covers the screen with an overlay that lists them by label. doWork first reads a
 * shared-preferences flag so a new run does nothing while an overlay is attached. It then loads
 * the manager class named in the input data, lets that manager cancel the run, and filters the
 * packages. showUninstallDialog builds the window on the main thread, wires its buttons and
 * adapter, and keeps the flag in step with attach and detach. Tapping an app removes the overlay,
 * opens the system uninstall screen and reruns the check five seconds later.
 */
package com.velmebex.app.restrict.monitor

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import com.velmebex.express.courier.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.anko.sdk25.coroutines.onAttachStateChangeListener
import com.velmebex.app.restrict.monitor.MonitorWorkerManager

/**
 * Worker that covers the screen with a list of installed apps outside the whitelist. The MonitorWorkerManager
 * implementation is chosen by class name through input data.
 */
class MonitorWorker(context: Context, parameters: WorkerParameters) :
        CoroutineWorker(context, parameters) {

    /**
     * Assigned in doWork before anything reads it. showUninstallDialog and every click handler use
     * it afterwards, so they depend on doWork having reached that assignment.
     */
    private lateinit var monitor: MonitorWorkerManager

    // Installed non-system apps whose package does not start with a whitelisted prefix
    private fun getUnlistedPackages() =
            applicationContext.packageManager.getInstalledPackages(0)
                    .filter {
                        // Keeps only packages without FLAG_SYSTEM. The !! throws if a package
                        // reports no application info.
                        it.applicationInfo!!.flags.and(ApplicationInfo.FLAG_SYSTEM) == 0
                    }.filter { info ->
                        monitor.whiteAppList.none { info.packageName.startsWith(it) }
                    }

    override suspend fun doWork(): Result {

        // The attach listener below writes this same file and key, so while an overlay is on
        // screen a new run ends here with success.
        val sp = applicationContext.getSharedPreferences("MonitorWorkerManager", Context.MODE_PRIVATE)
        if (sp.getBoolean("isShowDialog", false)) return Result.success()

        // "interceptClass" must be present and name a MonitorWorkerManager with a public no-argument
        // constructor, or this throws. It must be assigned before getUnlistedPackages, which reads
        // whiteAppList.
        monitor = Class.forName(inputData.getString("interceptClass")!!).newInstance() as MonitorWorkerManager

        // A true result ends the run as success before any package is queried.
        if (monitor.ignore()) return Result.success()

        val list = getUnlistedPackages()
        if (list.isEmpty()) return Result.success()

        // Views must be added to WindowManager on the main thread. doWork suspends here until the
        // overlay has been added.
        withContext(Dispatchers.Main) {
            showUninstallDialog(list)
        }

        return Result.success()
    }

    @SuppressLint("InflateParams")
    private fun showUninstallDialog(list: List<PackageInfo>) {
        val windowManager = (applicationContext.getSystemService(
                Context.WINDOW_SERVICE) as WindowManager)

        val layoutParams = WindowManager.LayoutParams().apply {
            gravity = Gravity.CENTER
            // TYPE_APPLICATION_OVERLAY exists only from API 26, so older releases take the other
            // window type.
            type = if (SDK_INT >= Build.VERSION_CODES.O)
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else
                WindowManager.LayoutParams.TYPE_TOAST
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            alpha = 1.0f
            packageName = applicationContext.packageName
            buttonBrightness = 1f
            windowAnimations = android.R.style.Animation_Dialog
        }

        // Labels keep the order of list, so adapter position i maps back to list[i] when the
        // uninstall intent is built.
        val apps: Array<out CharSequence> = list.map {
            return@map applicationContext.packageManager
                    .getApplicationLabel(it.applicationInfo!!).toString()
        }.toTypedArray()

        val bindingView = View.inflate(applicationContext, R.layout.to_uninstall_applist_layout, null)

        // When appEntry returns a pair, the button shows its first value, or an empty string if
        // that is null. On click, appEntry is called again, so the pair returned at that moment
        // decides which action runs after the work is stopped and the overlay removed.
        bindingView.findViewById<Button>(R.id.dialog_login_btn)?.apply {
            monitor.appEntry()?.run {
                text = first ?: ""
                visibility = View.VISIBLE
            }
            setOnClickListener {
                monitor.stopWork()
                windowManager.removeViewImmediate(bindingView)
                monitor.appEntry()?.second?.invoke()
            }
        }

        // Only visibility is changed here, and only to VISIBLE when canSkip is true. Otherwise the
        // button keeps the visibility set in the layout.
        bindingView.findViewById<Button>(R.id.dialog_skip_btn)?.apply {
            if (monitor.canSkip()) {
                visibility = View.VISIBLE
            }
            setOnClickListener {
                monitor.stopWork()
                windowManager.removeViewImmediate(bindingView)
            }
        }

        val listener = AppListAdapter(apps, windowManager, bindingView, list)

        // Remember whether the overlay is currently on screen
        bindingView.onAttachStateChangeListener {

            // The flag stays true until detach. Every removeViewImmediate path in this file
            // detaches the view and clears it.
            onViewAttachedToWindow {
                applicationContext.getSharedPreferences("MonitorWorkerManager", Context.MODE_PRIVATE)
                        .also {
                            it.edit().putBoolean("isShowDialog", true).apply()
                        }
            }

            onViewDetachedFromWindow {
                applicationContext.getSharedPreferences("MonitorWorkerManager", Context.MODE_PRIVATE)
                        .also {
                            it.edit().putBoolean("isShowDialog", false).apply()
                        }
            }
        }

        bindingView.findViewById<RecyclerView>(R.id.toUninstallRecycleList)?.apply {
            adapter = listener
        }

        windowManager.addView(bindingView, layoutParams)
    }

    inner class AppListAdapter(
            private val names: Array<out CharSequence>,
            private val windowManager: WindowManager,
            private val view: View,
            private val list: List<PackageInfo>)
        : RecyclerView.Adapter<ViewHolder>() {

        override fun getItemCount() = names.size

        /**
         * The listener captures position i at bind time, and the tap later uses it to index list.
         */
        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            val aHolder = holder as AppViewHolder
            aHolder.appNameTx.text = names[i]
            aHolder.appNameTx.setTextColor(Color.WHITE)
            aHolder.appNameTx.setOnClickListener(UninstallClickListener(holder, i))
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
            val v = LayoutInflater
                    .from(parent.context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false)

            return AppViewHolder(v)
        }

        /**
         * Handles a tap on one app row. It hides the overlay, sends the user to uninstall that
         * package, and schedules a fresh check.
         */
        inner class UninstallClickListener(
                private val holder: ViewHolder,
                private val position: Int) : View.OnClickListener {

            // Restarts the worker so the remaining apps are checked again
            private inner class DelayedStartRunnable : Runnable {
                override fun run() {
                    // Calls the worker's startWork, which runs doWork again against whatever
                    // packages are still installed.
                    startWork()
                }
            }

            /**
             * The rerun is posted 5000 ms ahead on the row's own TextView. The overlay is removed
             * next, which clears the shown flag through the detach callback. The delete intent
             * needs FLAG_ACTIVITY_NEW_TASK because it is started from the application context, not
             * from an activity.
             */
            override fun onClick(v: View) {
                val delayedStart = (holder as AppViewHolder).appNameTx
                delayedStart.postDelayed(DelayedStartRunnable(), 5000)
                windowManager.removeViewImmediate(view)
                applicationContext.startActivity(Intent(Intent.ACTION_DELETE,
                        Uri.parse("package:${list[position].packageName}")).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }

        inner class AppViewHolder(view: View) : ViewHolder(view) {
            /**
             * text1 is the TextView id inside android.R.layout.simple_list_item_1, the layout
             * inflated in onCreateViewHolder.
             */
            var appNameTx: TextView = view.findViewById<View>(android.R.id.text1) as TextView
        }
    }
}
