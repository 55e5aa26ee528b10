package com.velmebex.express.reportissue

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.application.KitApplication
import com.velmebex.express.courier.R
import com.velmebex.express.issue.ReportKitIssueFragment
import com.velmebex.express.main.MainPartSupport
import com.velmebex.widget.flowlayout.TagFlowLayout
import java.io.File
import com.velmebex.core.netx.Result
import com.velmebex.express.AppTestSupport
import com.velmebex.stub.BackyardEndpoints
import com.velmebex.stub.CourierServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * PENDING (fails here): the issue report sent with a picture. The picture upload goes through the Alibaba
 * OSS SDK to the stand-in's uploadHost(), and the SDK fails before sending with
 * "ClientException: value for name Host == null", so no PUT reaches the stand-in and the report is not saved
 * (the screen shows uploadFailList). No test in the tree passes an OSS upload yet.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = KitApplication::class)
class ReportIssueScreenTest {
    private lateinit var server: CourierServer

    @Before
    fun startStandInAndLogIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun screenSendsTheReportWithAPicture() {
        val activity = MainPartSupport.openInShell(ReportKitIssueFragment::class.java)
        val tags = activity.findViewById<TagFlowLayout>(R.id.fragment_rki_tags)
        AppTestSupport.waitFor { tags.childCount == 3 }
        tags.getChildAt(1).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val grid = activity.findViewById<RecyclerView>(R.id.fragment_rki_up_media_rv)
        AppTestSupport.waitFor { grid.childCount == 1 }
        grid.getChildAt(0).performClick()
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView.findViewById<Button>(R.id.btn_choose_album).performClick()
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "label.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        AppTestSupport.waitFor { grid.adapter!!.itemCount == 2 }
        activity.findViewById<EditText>(R.id.fragment_rki_mark).setText("Label torn off")
        activity.findViewById<Button>(R.id.fragment_rki_ok).performClick()
        AppTestSupport.waitFor { activity.isFinishing }

        val backyard = BackyardEndpoints.of(server)
        val order = backyard.workOrders.single()
        assertEquals(2, order["handler_type"])
        assertEquals("Label torn off", order["content"])
        val key = (order["img"] as List<*>).single() as String
        assertTrue("the picture reached the store", backyard.objects.containsKey(key))
    }
}
