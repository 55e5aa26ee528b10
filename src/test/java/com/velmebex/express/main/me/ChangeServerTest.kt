package com.velmebex.express.main.me

import com.velmebex.express.StandInRule
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.express.core.BaseURL
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.courier.R
import com.velmebex.express.main.MainPartSupport
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The debug server screen switches the app's develop host; only http://IPv4:port is taken. */
@RunWith(RobolectricTestRunner::class)
class ChangeServerTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server

    /**
     * With no shell passed, it opens a new screen; passing one lets several hosts be typed on the
     * same screen. It returns the shell either way.
     */
    private fun typeHost(host: String, shell: CourierShellActivity = MainPartSupport.openInShell(ChangeBaseUrlFragment::class.java)): CourierShellActivity {
        shell.findViewById<TextView>(R.id.toChange).performClick()
        shell.findViewById<EditText>(R.id.inputBaseUrl).setText(host)
        shell.findViewById<TextView>(R.id.toSave).performClick()
        return shell
    }

    @Test
    fun savedHostBecomesTheDevelopHost() {
        // Starts from a different host, so the save's effect shows.
        BaseURL.debugApiHost = "http://192.168.0.226:8080"
        val shell = MainPartSupport.openInShell(ChangeBaseUrlFragment::class.java)
        assertEquals(shell.getString(R.string.change_url_change), shell.findViewById<TextView>(R.id.toChange).text.toString())
        assertEquals(shell.getString(R.string.change_url_save), shell.findViewById<TextView>(R.id.toSave).text.toString())
        typeHost(server.host(), shell)
        assertEquals(server.host(), BaseURL.debugApiHost)
        // The debug label puts a fixed prefix before the saved host.
        assertEquals("开发测试：" + server.host(), shell.findViewById<TextView>(R.id.tvDebug).text.toString())
        // Another host, then the stand-in picked again from the saved hosts, where the one in use stands out.
        typeHost("http://127.0.0.1:9", shell)
        assertEquals("http://127.0.0.1:9", BaseURL.debugApiHost)
        // Tapping change again shows the list of saved hosts.
        shell.findViewById<TextView>(R.id.toChange).performClick()
        val list = shell.findViewById<RecyclerView>(R.id._recycler)
        // Robolectric does not lay views out by itself; without measure and layout no view holders
        // exist, and findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id._host) }
        rows.single { it.text.toString() == server.host() }.performClick()
        assertEquals(server.host(), BaseURL.debugApiHost)
        // Laid out again, because the click changes which host is in use and the rows are bound
        // anew.
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        val colours = (0 until list.adapter!!.itemCount).associate {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id._host).let { row -> row.text.toString() to (row.background as ColorDrawable).color }
        }
        assertEquals(shell.getColor(R.color.color_ffd1), colours[server.host()])
        // The host in use has the color_ffd1 background and the other saved host has color_f8f8.
        assertEquals(shell.getColor(R.color.color_f8f8), colours["http://127.0.0.1:9"])
    }

    @Test
    fun hostNameInsteadOfAddressIsRefused() {
        // A host name rather than an IPv4 address, so the save is refused with a toast.
        typeHost("http://localhost:8080")
        assertEquals("地址错误", ShadowToast.getTextOfLatestToast())
        assertEquals(server.host(), BaseURL.debugApiHost)
    }
}
