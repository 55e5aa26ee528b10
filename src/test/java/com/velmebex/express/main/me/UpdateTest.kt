package com.velmebex.express.main.me

import android.app.AlertDialog
import android.content.Intent
import android.os.Environment
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.velmebex.core.download.ApkUpdateCallback
import com.velmebex.core.download.DownloadTask
import com.velmebex.express.AppTestSupport
import com.velmebex.express.AppTestSupport.waitFor
import com.velmebex.express.StandInRule
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.stub.UpdateEndpoints
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The update check against the distribution service's stand-in (reached through the develop server
 * setting) and the download of an update or another app, from the main screen's Me tab.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowWordUtil::class], instrumentedPackages = ["com.velmebex.express.util.WordUtil"])
class UpdateTest {
    @get:Rule val standIn = StandInRule {}
    private val server get() = standIn.server
    private val app get() = RuntimeEnvironment.getApplication()

    private fun openMainScreen(): ExpressActivity =
        Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()

    /** Me tab -> the row: the screen it opens in the shell. */
    private fun openFromMeTab(main: ExpressActivity, row: Int): CourierShellActivity {
        main.findViewById<View>(R.id.btnMe).performClick()
        main.findViewById<View>(row).performClick()
        val next = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == CourierShellActivity::class.java.name }
        return Robolectric.buildActivity(CourierShellActivity::class.java, next).setup().get()
    }

    /** The download dialog's message and progress; once the package is in, the install screen the app opens. */
    private fun downloadAndInstall(message: String): Intent {
        // FileProvider keeps the folders it hands out by authority for the JVM; each test's application has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<View>(R.id.updateProgress) != null }
        assertEquals(message, dialog.findViewById<TextView>(R.id.message).text.toString())
        var install: Intent? = null
        waitFor {
            install = install ?: generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            install != null
        }
        assertEquals(100, dialog.findViewById<ProgressBar>(R.id.progressbar).progress)
        assertEquals("100%", dialog.findViewById<TextView>(R.id.updateProgress).text.toString())
        assertFalse(dialog.isShowing)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        return install!!
    }

    /** The update offer that the check shows (other prompts, such as the clock-in one, may show too). */
    private fun updateOffer(): AlertDialog {
        val offer = { ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .lastOrNull { it.isShowing && shadowOf(it).message?.startsWith("更新内容") == true } }
        waitFor { offer() != null }
        return offer()!!
    }

    private fun downloaded() = File(app.externalCacheDir!!.absolutePath + DownloadTask.DIR_SUFFIX + ApkUpdateCallback.APK_FILE_NAME)

    @Test
    fun unsupportedVersionMustUpdateAtStart() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val service = UpdateEndpoints.of(server)
        // The service no longer supports the running 4.4.8: the main screen's check offers the newest build, 4.4.10 (newer as numbers, not as text), with no cancel.
        service.minimumVersion[UpdateEndpoints.COURIER_APP_KEY] = "4.4.9"
        val newest = service.publish(UpdateEndpoints.COURIER_APP_KEY, "Courier", app.packageName, "4.4.10", "New pickup flow")
        openMainScreen()
        val offer = updateOffer()
        assertEquals("更新内容:New pickup flow", shadowOf(offer).message.toString())
        assertEquals(View.GONE, offer.getButton(AlertDialog.BUTTON_NEGATIVE).visibility)
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        downloadAndInstall(app.getString(R.string.appversion_update))
        assertTrue(downloaded().readBytes().contentEquals(service.packageOf(newest)))
    }

    @Test
    fun settingsListAllBuildsAndOfferTheNewest() {
        val main = openMainScreen()
        val settings = openFromMeTab(main, R.id.ll_me_setup)
        settings.findViewById<View>(R.id._check_update_list).performClick()
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<RecyclerView>(R.id._recy)?.adapter != null }
        val list = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id._recy)
        list.measure(0, 0); list.layout(0, 0, 1080, 1920)
        // Newest first: the service's three builds of the app.
        val versions = (0 until list.adapter!!.itemCount).map {
            list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id._version).text.toString()
        }
        assertEquals(listOf("版本号:4.4.9(3)", "版本号:4.4.8(2)", "版本号:4.4.7(1)"), versions)
        // A row opens its install page, on the same service.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val page = generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertTrue(page.dataString, page.dataString!!.startsWith(server.host() + "/apiv2/app/install?"))
        assertTrue(page.dataString, page.dataString!!.contains("buildKey=stand-in-2"))
        // Check for updates: 4.4.9 is newer than the running 4.4.8 and may wait (a cancel button).
        settings.findViewById<View>(R.id._check_update).performClick()
        val offer = updateOffer()
        assertEquals("更新内容:Printing fixes", shadowOf(offer).message.toString())
        offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertFalse(offer.isShowing)
        // Once the app runs 4.4.10, the service's newest 4.4.9 is older: nothing is offered.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "4.4.10"
        settings.findViewById<View>(R.id._check_update).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已经是最新版本", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun otherAppDownloadsItsPackage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val main = openMainScreen()
        val apps = openFromMeTab(main, R.id.ll_me_download)
        val list = apps.findViewById<android.widget.ListView>(R.id.appList)
        waitFor { list.adapter != null && list.adapter.count > 0 }
        list.adapter.getView(0, null, list).findViewById<View>(R.id.startDownload).performClick()
        downloadAndInstall("Velmebex Backyard" + app.getString(R.string.download))
        assertTrue(downloaded().readBytes().contentEquals(UpdateEndpoints.apk("com.velmebex.backyard", "Velmebex Backyard")))
    }
}
