package com.velmebex.express.main

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.stub.CourierServer
import com.velmebex.stub.MainEndpoints
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** The main part's tests: the stand-in server, a login through the login screen, and waiting for replies. */
object MainPartSupport {
    fun startServer(): CourierServer {
        val server = com.velmebex.express.AppTestSupport.startServer()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
        return server
    }

    fun endpoints(server: CourierServer): MainEndpoints =
            server.javaClass.getDeclaredField("parts").let { f ->
                f.isAccessible = true
                (f.get(server) as List<*>).filterIsInstance<MainEndpoints>().first()
            }

    /** Runs the main looper until [done] holds or 15 s have passed. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    /** Logs in on the login screen as the app's user does; returns that screen's controller. */
    fun login(staffId: String = "10001", password: String = "courier123"): ActivityController<LoginActivity> {
        val controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        val activity = controller.get()
        activity.findViewById<EditText>(R.id.edt_user).setText(staffId)
        activity.findViewById<EditText>(R.id.edt_password).setText(password)
        activity.findViewById<Button>(R.id.confirmInput).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        check(UserDataServiceFileImpl.getInstance().getUserInfo() != null) { "login failed" }
        return controller
    }

    /** Opens a screen in CourierShellActivity by class name, as the Me tab does. */
    fun openInShell(fragmentClass: Class<*>): CourierShellActivity {
        val intent = Intent(ExpressApplication.instance(), CourierShellActivity::class.java)
                .putExtra("fragment_class_name", fragmentClass.canonicalName)
        return Robolectric.buildActivity(CourierShellActivity::class.java, intent).setup().get()
    }
}
