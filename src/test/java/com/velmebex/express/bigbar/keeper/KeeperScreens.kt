package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.velmebex.express.AppTestSupport
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.stub.CourierServer
import com.velmebex.stub.KeeperEndpoints
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The keeper's screens opened as the keeper menu (KeeperFragment) opens them: a shell activity with a fragment class name. */
object KeeperScreens {
    /** The stand-in's keeper part, to read what the screens stored on the server. */
    fun keeper(server: CourierServer): KeeperEndpoints = AppTestSupport.part(server)

    /** The next intent the app started for a shell screen showing fragment class T (earlier started intents are passed over). */
    inline fun <reified T : Fragment> startedFor(from: Activity): Intent =
        generateSequence { org.robolectric.Shadows.shadowOf(from).nextStartedActivity }
            .first { it.getStringExtra("fragment_class_name") == T::class.java.canonicalName }

    /** Runs the main looper until done() holds or 40 s pass (the stand-in shares a busy machine). */
    fun waitLong(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 40_000
        while (!done() && System.currentTimeMillis() < end) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    /** Logs in as the keeper 10002 through the login screen. */
    fun loginKeeper(server: CourierServer) {
        // A fresh device: no user stored by an earlier test, so the login screen really logs in.
        UserDataServiceFileImpl.getInstance().clearUserInfo()
        AppTestSupport.login(server, "10002", "keeper123")
        // The login screen may open the main screen at once for a user stored by an earlier test; the
        // keeper's calls must carry the session this server handed out.
        waitLong { UserDataServiceFileImpl.getInstance().getUserInfo()?.sessionid?.let { server.hasSession(it) } == true }
        check(UserDataServiceFileImpl.getInstance().getUserInfo()?.staff_info_id == 10002L) { "the keeper is not logged in" }
    }

    /** The fragment of type T in the activity or in any of its fragments, once its view exists. */
    inline fun <reified T : Fragment> find(activity: FragmentActivity): T {
        waitLong { all(activity.supportFragmentManager.fragments).any { it is T && it.view != null } }
        return all(activity.supportFragmentManager.fragments).filterIsInstance<T>().first { it.view != null }
    }

    /** The fragments and, depth first, their child fragments. */
    fun all(fragments: List<Fragment>): List<Fragment> = fragments + fragments.flatMap { all(it.childFragmentManager.fragments) }

    /** Starts the activity of an intent the app built and returns its fragment of type T. */
    inline fun <reified T : Fragment> open(intent: Intent): T {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get() as FragmentActivity
        return find(activity)
    }

    /** Opens a keeper menu screen: the fragment class name with its "params" bundle, as KeeperFragment.openFunction does. */
    inline fun <reified T : Fragment> openTile(params: Bundle? = null, host: Class<out Activity> = CourierShellActivity::class.java): T {
        val intent = Intent(RuntimeEnvironment.getApplication(), host)
            .putExtra("fragment_class_name", T::class.java.canonicalName)
        params?.let { intent.putExtra("params", it) }
        return open(intent)
    }

    /** What the camera hands back: a small JPEG in the app's cache. */
    fun photo(name: String): File = File(RuntimeEnvironment.getApplication().cacheDir, name).apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }
}
