/*
 * Shows stored failed upload tasks from the app database in a list and lets the user enqueue them
 * all again. onCreate wires the views, then loads rows on an IO thread through loadAllFailList,
 * which also caches them in failTasks for the re-upload button. Tapping an item decodes its stored
 * image list and opens ImageDisplayActivity with the image paths. Tapping re-upload builds and
 * enqueues one UploadTask per cached row, then deletes those rows by unique work name and closes
 * the screen.
 */
package com.velmebex.express.upload2

import android.content.ComponentName
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.view.View
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.bigbar.ImageDisplayActivity
import com.velmebex.express.configuration.data.UploadTaskItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.upload.failed.UploadFailAdapter
import com.velmebex.express.workers.ImageType
import com.velmebex.express.workers.UploadTask

import com.velmebex.widget.titlebar.TitleBar
import com.google.gson.Gson

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UploadFailTaskListActivity : AppCompatActivity() {
    private var adapter : UploadFailAdapter? = null

    /**
     * Set by loadAllFailList to whatever queryTen returns, even an empty list; the re-upload
     * button reads it, so it stays null and the button does nothing until loading has finished.
     */
    var failTasks: List<UploadTaskItem>? = null


    /**
     * Runs the query on Dispatchers.IO and returns the rows, or null when there are none, so
     * callers only get non-empty lists; the field keeps the raw result either way.
     */
    suspend fun loadAllFailList(): List<UploadTaskItem>? {
        return withContext(Dispatchers.IO) {
            failTasks = getFlashAppDatabase().uploadTaskDao().queryTen()
            if (failTasks != null && failTasks!!.isNotEmpty()) {
                failTasks
            } else {
                null
            }
        }
    }


    // Restarts the app at the login screen on any configuration change.
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val topActivity = ExpressApplication.instance().mTopActivity
        // With no tracked top activity, only the superclass handling runs and the process is left
        // alone.
        topActivity?.apply {
            val intent = Intent.makeRestartActivityTask(
                ComponentName(topActivity, LoginActivity::class.java)
            )
            ExpressApplication.instance().startActivity(intent)
            Process.killProcess(Process.myPid())
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.upload_fail_list_layout)

        val titleBar: TitleBar = findViewById(R.id.titleBar)
        titleBar.back.setOnClickListener {
          finish()
        }
        val failListRecycler: RecyclerView = findViewById(R.id.uploadFailRecycler)
        failListRecycler.layoutManager = LinearLayoutManager(this)
        adapter = UploadFailAdapter()
        findViewById<RecyclerView>(R.id.uploadFailRecycler).adapter = adapter
        findViewById<RecyclerView>(R.id.uploadFailRecycler).addItemDecoration(object :
            RecyclerView.ItemDecoration() {
            override fun getItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State
            ) {
                super.getItemOffsets(outRect, view, parent, state)

                // Kotlin's indexed assignment calls Rect.set(left, top, right, bottom), so each
                // item gets only a top offset: the view_margin_padding_10 dimension in pixels,
                // truncated to an int.
                outRect[0, resources.getDimension(com.velmebex.express.update.R.dimen.view_margin_padding_10).toInt(), 0] =
                    0
            }
        })

        adapter?.setItemClickCallback { item ->
            val arrayList = arrayListOf<ImageType>()
            // imagePathList holds a JSON array whose elements are themselves JSON strings of
            // ImageType; each element is cast to String and decoded a second time.
            Gson().fromJson(item.imagePathList, ArrayList::class.java)
                .forEach {
                    arrayList.add(Gson().fromJson(it as String, ImageType::class.java))
                }
            startActivity(
                Intent(this,ImageDisplayActivity::class.java).apply {
                    putExtra("extra_image_items",
                        arrayListOf<String>().apply {
                            addAll(arrayList.map {
                                it.path
                            })
                        })
                    putExtra("extra_from_items", true)
                    putExtra("isDisplay", true)
                }
            )
        }

        this.lifecycleScope.launchWhenCreated {
            // The local value shadows the field; loadAllFailList has already set the field, and a
            // null result leaves the adapter untouched.
            val failTasks = loadAllFailList()
            failTasks?.apply {
                adapter?.updateData(this)
            }
        }

        val button: Button = findViewById(R.id.reUpload)
        button.setOnClickListener {
            if (failTasks != null) {
                val button: Button = findViewById(R.id.reUpload)
                // The button stays disabled until finish, so further taps cannot enqueue the same
                // tasks again.
                button.isEnabled = false
                failTasks!!.forEach {
                    val arrayList = arrayListOf<ImageType>()
                    Gson().fromJson(it.imagePathList, ArrayList::class.java)
                        .forEach {
                            arrayList.add(Gson().fromJson(it as String, ImageType::class.java))
                        }
                    UploadTask.Builder()
                        .setImages(*arrayList.toTypedArray())
                        .setWorkUniqueName(it.uniqueWorkName)
                        .setTaskType(it.taskType)
                        .setTaskInfo(it.taskParcelNo, it.taskUserName)
                        .setPastObjectKey(*(it.pastImageKey?.split(", ")?.filter { it.isNotEmpty() }?.toTypedArray() ?: arrayOf()))
                        .build()
                        .enqueue(applicationContext)
                }
                // The enqueued tasks' rows are cleared only after every task has been enqueued; rows
                // not loaded stay for the next re-upload. finish runs back on the main thread after
                // the clear.
                lifecycleScope.launchWhenCreated {
                    withContext(Dispatchers.IO) {
                        failTasks!!.forEach { getFlashAppDatabase().uploadTaskDao().clearItem(it.uniqueWorkName) }
                    }
                    finish()
                }
            }
        }
    }
}
