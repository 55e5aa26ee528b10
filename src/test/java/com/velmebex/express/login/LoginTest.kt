/*
 * Runs the app's login screen against the rule's server and checks each outcome. Right credentials
 * start ExpressActivity and store a user whose session the server knows. A wrong password or an
 * unissued code shows the server's message as a toast and stores no user. An empty staff id is
 * refused before any auth request. The helpers forward to AppTestSupport, and describe prints the
 * visible view tree.
 */
package com.velmebex.express.login

import com.velmebex.express.StandInRule
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.widget.code.ImageCodeInputView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** The app started from its manifest, logging in against the courier server stand-in. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    private fun startLogin() = AppTestSupport.startLogin()

    private fun waitFor(done: () -> Boolean) = AppTestSupport.waitFor(done)

    private fun login(activity: LoginActivity, staffId: String, password: String) =
        AppTestSupport.typeLogin(server, activity, staffId, password)

    @Test
    fun startShowsLoginScreen() {
        val activity = startLogin()
        // The activity runs under the application class declared in the manifest.
        assertTrue(activity.application is ExpressApplication)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.edt_user).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<EditText>(R.id.edt_password).visibility)
        assertEquals("Log in", activity.findViewById<Button>(R.id.confirmInput).text.toString())
        // Prints the visible view tree to the test output; no assertion depends on it.
        println(describe(activity.window.decorView))
    }

    @Test
    fun rightPasswordLogsInAndOpensMainScreen() {
        val activity = startLogin()
        login(activity, "10001", "courier123")
        // Keeps the first matching intent across polls: reading a started intent removes it, so a
        // later poll would not see it again.
        var next: android.content.Intent? = null
        waitFor {
            // Pulls started intents until nextStartedActivity returns null, and stops at the first
            // one for ExpressActivity.
            next = next ?: generateSequence { shadowOf(activity).nextStartedActivity }
                .firstOrNull { it.component?.className == ExpressActivity::class.java.name }
            next != null
        }
        assertNotNull("login opened no main screen", next)
        // The code the server sent came as a picture of a row of digits (wider than high).
        val codeView = activity.findViewById<ImageCodeInputView>(R.id.checkCode).mVerifyCodeView
        // The code picture loads asynchronously, so the test waits for a bitmap before reading its
        // size.
        waitFor { codeView.drawable is BitmapDrawable }
        val picture = (codeView.drawable as BitmapDrawable).bitmap
        assertTrue("${picture.width}x${picture.height}", picture.width > picture.height)
        val user = UserDataServiceFileImpl.getInstance().getUserInfo()!!
        assertEquals(10001L, user.staff_info_id)
        // The stored session id must be one the server issued, which shows the login reached the
        // server.
        assertTrue(server.hasSession(user.sessionid!!))
    }

    @Test
    fun wrongPasswordShowsServersRefusal() {
        val activity = startLogin()
        login(activity, "10001", "wrong")
        waitFor { ShadowToast.getTextOfLatestToast() == "Staff id or password is wrong" }
        assertEquals("Staff id or password is wrong", ShadowToast.getTextOfLatestToast())
        // Drains every started intent; none may open the main screen.
        assertFalse(generateSequence { shadowOf(activity).nextStartedActivity }
            .any { it.component?.className == ExpressActivity::class.java.name })
        assertNull(UserDataServiceFileImpl.getInstance().getUserInfo())
    }

    /** A code typed without "Get code" first was never issued: the server refuses it as a wrong code. */
    @Test
    fun codeNeverIssuedIsRefusedAsWrong() {
        val activity = startLogin()
        activity.findViewById<EditText>(R.id.edt_user).setText("10001")
        activity.findViewById<ImageCodeInputView>(R.id.checkCode).mCodeInputEditView.setText("1234")
        activity.findViewById<EditText>(R.id.edt_password).setText("courier123")
        activity.findViewById<Button>(R.id.confirmInput).performClick()
        // Waits for any toast, then checks that it is the wrong-code text, so a different message
        // fails and shows its text.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Verification code is wrong", ShadowToast.getTextOfLatestToast())
        assertNull(UserDataServiceFileImpl.getInstance().getUserInfo())
    }

    @Test
    fun emptyStaffIdIsRefusedBeforeAnyRequest() {
        val activity = startLogin()
        // Counts auth requests before submitting; the count afterwards must be unchanged.
        val before = server.paths().count { it.contains("auth/") }
        login(activity, "", "courier123")
        // Runs the click's posted work so the toast is shown; no request is expected, so nothing
        // else is waited for.
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.account_is_null), ShadowToast.getTextOfLatestToast())
        assertEquals(before, server.paths().count { it.contains("auth/") })
        assertFalse(server.paths().contains("POST /api/courier/v1/auth/new_device_login"))
    }

    companion object {
        /** The visible views of a screen and their text, one per line. */
        fun describe(view: View, depth: Int = 0): String {
            // A hidden or gone view returns empty, and so does its whole subtree, because its
            // children are never visited.
            if (view.visibility != View.VISIBLE) return ""
            // Looking up a view with no id or an unknown id throws; runCatching turns that into
            // "-".
            val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() ?: "-"
            // A TextView adds its text in quotes, and its hint too when one is set.
            val text = (view as? TextView)?.let { " \"${it.text}\"" + (it.hint?.let { h -> " hint=\"$h\"" } ?: "") } ?: ""
            val sb = StringBuilder("  ".repeat(depth) + view.javaClass.simpleName + " #" + name + text + "\n")
            // Each child is indented one level deeper, two spaces per level.
            if (view is ViewGroup) for (i in 0 until view.childCount) sb.append(describe(view.getChildAt(i), depth + 1))
            return sb.toString()
        }
    }
}
