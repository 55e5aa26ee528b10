package com.velmebex.express.main.me

import com.velmebex.express.StandInRule
import android.widget.EditText
import android.widget.TextView
import com.velmebex.express.core.BaseURL
import com.velmebex.express.courier.R
import com.velmebex.express.main.MainPartSupport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 6: the debug server screen switches the app's develop host; only http://IPv4:port is taken. */
@RunWith(RobolectricTestRunner::class)
class ChangeServerTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    private fun typeHost(host: String): com.velmebex.express.main.CourierShellActivity {
        val shell = MainPartSupport.openInShell(ChangeBaseUrlFragment::class.java)
        shell.findViewById<TextView>(R.id.toChange).performClick()
        shell.findViewById<EditText>(R.id.inputBaseUrl).setText(host)
        shell.findViewById<TextView>(R.id.toSave).performClick()
        return shell
    }

    @Test
    fun savedHostBecomesTheDevelopHost() {
        BaseURL.debugApiHost = "http://192.168.0.226:8080"
        val shell = typeHost(server.host())
        assertEquals(server.host(), BaseURL.debugApiHost)
        assertEquals("开发测试：" + server.host(), shell.findViewById<TextView>(R.id.tvDebug).text.toString())
    }

    @Test
    fun hostNameInsteadOfAddressIsRefused() {
        typeHost("http://localhost:8080")
        assertEquals("地址错误", ShadowToast.getTextOfLatestToast())
        assertEquals(server.host(), BaseURL.debugApiHost)
    }
}
