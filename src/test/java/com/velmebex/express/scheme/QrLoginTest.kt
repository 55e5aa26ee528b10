package com.velmebex.express.scheme

import android.app.Activity
import android.net.Uri
import android.widget.TextView
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.MainPartSupport
import com.velmebex.stub.CourierServer
import com.velmebex.stub.MainEndpoints
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** A scanned velmebex://fe/auth link logs a web page in as the app's user. */
@RunWith(RobolectricTestRunner::class)
class QrLoginTest {
    private lateinit var server: CourierServer
    private lateinit var endpoints: MainEndpoints

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        // Built from the server just started, so the endpoints read the QR token state of this
        // test's own server.
        endpoints = MainPartSupport.endpoints(server)
    }

    @After
    fun tearDown() = server.stop()

    /** The scheme service opens the auth screen for the link, as the main screen's QR scan does. */
    private fun openScanned(link: String): AuthByBarCodeActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The link must return 0 from process. The launch is only recorded on the host's shadow,
        // so the auth screen is built by hand from that same intent, which keeps its extras.
        assertEquals(0, SchemeServiceImpl(host).process(Uri.parse(link)))
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(AuthByBarCodeActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(AuthByBarCodeActivity::class.java, intent).setup().get()
    }

    @Test
    fun scannedWebCodeLogsTheWebPageIn() {
        AppTestSupport.login(server)
        val token = endpoints.newQrToken()
        val screen = openScanned("velmebex://fe/auth?token=$token")
        val button = screen.findViewById<TextView>(R.id.authUser)
        // Opening the screen alone moves the token to QR_SCANNED on the server, before any click.
        AppTestSupport.waitFor { endpoints.qrTokens[token] == MainEndpoints.QR_SCANNED }
        AppTestSupport.waitFor { false.also { Thread.sleep(200) } }
        assertEquals(screen.getString(R.string.scan_login), button.text.toString())
        button.performClick()
        AppTestSupport.waitFor { endpoints.qrLogins.containsKey(token) }
        // The click records a login for the token with the value 10001 and moves the token on to
        // QR_CONFIRMED.
        assertEquals(10001L, endpoints.qrLogins[token])
        assertEquals(MainEndpoints.QR_CONFIRMED, endpoints.qrTokens[token])
    }

    @Test
    fun linkWithoutTokenIsRefusedBeforeAnyRequest() {
        AppTestSupport.login(server)
        val screen = openScanned("velmebex://fe/auth")
        screen.findViewById<TextView>(R.id.authUser).performClick()
        // With no token parameter the click only toasts invalid_user_info.
        assertEquals(screen.getString(R.string.invalid_user_info), ShadowToast.getTextOfLatestToast())
        // No request path may contain /qr, so neither the scan nor the confirm was sent.
        assertTrue(server.paths().none { it.contains("/qr") })
    }
}
