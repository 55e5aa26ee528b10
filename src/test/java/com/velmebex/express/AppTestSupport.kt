package com.velmebex.express

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.core.content.FileProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.constraints.trackers.Trackers
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.configuration.ConfigurationReader
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.message.Foreground
import com.velmebex.express.user.UserDataServiceFileImpl
import com.lzy.imagepicker.ui.ImageGridActivity
import com.velmebex.stub.CourierServer
import com.velmebex.widget.code.ImageCodeInputView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/** What every test of the running app does first: the server stand-in, the app pointed at it, the login. */
object AppTestSupport {
    /**
     * Starts the stand-in and points the app's develop host at it; sets up WorkManager as its startup provider would.
     * The user store is a singleton that outlives one test's application: a new process has no user, so it is cleared.
     */
    fun startServer(): CourierServer {
        UserDataServiceFileImpl.getInstance().clearUserInfo()
        val server = CourierServer().start()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
        val context = RuntimeEnvironment.getApplication()
        // A WorkManager of this test's application: one of an earlier test in the same JVM, and its constraint
        // trackers, are bound to that test's application (its work is stopped, the trackers made anew). Its
        // GreedyScheduler runs work only in the default process, and Robolectric's applicationInfo.processName is
        // null (the process is named after the package), so the default process is named. Its database is in memory.
        WorkManagerImpl.getInstance()?.cancelAllWork()
        Trackers::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider keeps each authority's roots for the process: an earlier test's are in that test's own folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // Foreground (is the app in the background?) counts the activities of the application that first set it up.
        Foreground::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        Foreground.init(context)
        // The chosen printer is kept for the process: a new one has none, so the first print opens the printer list.
        ConfigurationReader.updateBt("", "")
        val workConfig = Configuration.Builder().setDefaultProcessName(context.packageName).build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, workConfig, WorkManagerTaskExecutor(workConfig.taskExecutor), true))
        return server
    }

    /** Runs the main looper until done() holds or 15 s pass. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    fun startLogin(): LoginActivity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    /** Types the staff id, asks for the picture code, types the code that the server showed, then the password, and logs in. */
    fun typeLogin(server: CourierServer, activity: LoginActivity, staffId: String, password: String) {
        activity.findViewById<EditText>(R.id.edt_user).setText(staffId)
        val id = staffId.toLongOrNull()
        if (id != null) {
            val codeView = activity.findViewById<ImageCodeInputView>(R.id.checkCode)
            codeView.mVerifyCodeRefreshView.performClick()
            waitFor { server.imageCodeOf(id) != null }
            codeView.mCodeInputEditView.setText(server.imageCodeOf(id) ?: "")
        }
        activity.findViewById<EditText>(R.id.edt_password).setText(password)
        activity.findViewById<Button>(R.id.confirmInput).performClick()
    }

    /** Logs in through the login screen; returns the intent of the screen that login opens. */
    fun login(server: CourierServer, staffId: String = "10001", password: String = "courier123"): Intent {
        val activity = startLogin()
        typeLogin(server, activity, staffId, password)
        var next: Intent? = null
        waitFor {
            next = next ?: generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == ExpressActivity::class.java.name }
            next != null
        }
        return next ?: error("login opened no main screen")
    }

    /**
     * The image picker's camera (ImageGridActivity started with "TAKE" by [screen]): the phone's camera app writes
     * its photo to the address the picker hands it (the app's FileProvider), and the picker's result goes back.
     */
    fun takePhoto(screen: Activity) {
        val app = RuntimeEnvironment.getApplication()
        val camera = ComponentName("com.android.camera", "com.android.camera.Camera")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        val capturing = IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) }
        shadowOf(app.packageManager).addIntentFilterForActivity(camera, capturing)
        val picker = shadowOf(screen).nextStartedActivityForResult
        val grid = Robolectric.buildActivity(ImageGridActivity::class.java, picker.intent).setup().get()
        val capture = shadowOf(grid).nextStartedActivityForResult ?: error("the picker opened no camera")
        val photo = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(photo)!!.use {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(grid).receiveResult(capture.intent, Activity.RESULT_OK, null)
        shadowOf(screen).receiveResult(picker.intent, shadowOf(grid).resultCode, shadowOf(grid).resultIntent)
    }

    /** The stand-in's part of type T (its endpoints class), to read what the screens stored on the server. */
    inline fun <reified T> part(server: CourierServer): T = server.javaClass.getDeclaredField("parts")
        .let { it.isAccessible = true; it.get(server) as List<*> }.filterIsInstance<T>().first()

    /** Waits until rows() has count rows; it is read off the main thread, which the app's tables refuse as on a device. */
    fun waitForRows(count: Int, rows: () -> List<*>?): Unit =
        waitFor { var size = 0; Thread { size = rows()?.size ?: 0 }.apply { start() }.join(); size == count }
}

/**
 * A test's stand-in as a JUnit rule: before each test it starts and logIn logs a staff member in through the login screen
 * (the courier 10001 unless told: KeeperScreens::loginKeeper for the keeper, {} for nobody); after the test, even a failed login, it stops.
 */
class StandInRule(private val logIn: (CourierServer) -> Any? = { AppTestSupport.login(it) }) : TestRule {
    lateinit var server: CourierServer
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() {
            server = AppTestSupport.startServer()
            try { logIn(server); base.evaluate() } finally { server.stop() }
        }
    }
}
