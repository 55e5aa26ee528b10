package com.velmebex.express.training

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.login.LoginActivity
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/**
 * Job 56 (training practice task): the training screen asks the server (MockApi, akey/{channel}/create) for a
 * practice parcel, and that parcel can then be found with the parcel search.
 */
@RunWith(RobolectricTestRunner::class)
class TrainingTaskTest {
    private lateinit var server: CourierServer

    @Before
    fun pointAppAtStandInAndLogIn() {
        server = com.velmebex.express.AppTestSupport.startServer()
        ExpressApplication.serverMode = "1"
        BaseURL.debugApiHost = server.host()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.edt_user).setText("10001")
        login.findViewById<EditText>(R.id.edt_password).setText("courier123")
        login.findViewById<Button>(R.id.confirmInput).performClick()
        waitFor { shadowOf(login).peekNextStartedActivity() != null }
    }

    @After
    fun stopServer() = server.stop()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        ShadowLooper.idleMainLooper()
    }

    private fun open(fragment: String, params: Bundle? = null) =
        Robolectric.buildActivity(
            CourierShellActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), CourierShellActivity::class.java)
                .putExtra("fragment_class_name", fragment)
                .apply { params?.let { putExtra("params", it) } }
        ).setup().get()

    @Test
    fun practiceReturnTaskCreatesAParcelThatSearchFinds() {
        val training = open("com.velmebex.express.training.TrainingTaskFragment")
        training.findViewById<View>(R.id.backDelivery).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("success", ShadowToast.getTextOfLatestToast())
        assertTrue(server.paths().contains("POST /api/courier/v1/akey/6/create"))

        val search = open(
            "com.velmebex.express.bigbar.courier.SearchParcelFragment",
            Bundle().apply { putString("parcel_no", "TH0101TR0001") })
        waitFor { search.findViewById<View>(R.id.clContent).visibility == View.VISIBLE }
        assertTrue(search.findViewById<TextView>(R.id.receiverInfo).text.contains("Training Receiver"))
    }
}
