package com.velmebex.express.driveout

import android.graphics.Color
import android.hardware.Camera
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanBase
import com.velmebex.express.AppTestSupport
import com.velmebex.express.bigbar.courier.SearchParcelFragment
import com.velmebex.express.bigbar.keeper.KeeperScreens
import com.velmebex.express.courier.R
import com.velmebex.stub.CourierServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 35 on the courier's parcel search (tile "chajian", a BaseScanFragment): a parcel number read by the camera. */
@RunWith(RobolectricTestRunner::class)
class ParcelEntryTest {
    private lateinit var server: CourierServer
    private val pno = "TH01011ABC1A"

    @Before
    fun logIn() {
        server = AppTestSupport.startServer()
        AppTestSupport.login(server)
    }

    @After
    fun stopServer() = server.stop()

    private fun shows(screen: SearchParcelFragment) =
        screen.requireView().findViewById<View>(R.id.baseInfoText).findViewById<TextView>(R.id.tv_middle).text.toString()

    @Test
    fun cameraReadsTheLabelIntoTheScreen() {
        val screen = KeeperScreens.openTile<SearchParcelFragment>()
        screen.requireView().findViewById<View>(R.id.toScan).performClick()
        KeeperScreens.waitLong { screen.captureFragment.view != null }
        val remote = screen.captureFragment.requireView().findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView
        // The device creates the preview surface; the view then opens the camera.
        val surface = remote.getChildAt(0) as SurfaceView
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
        val camera = RemoteView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(remote) as Camera
        // The camera looks at the parcel's label: a preview frame (NV21) of its Code 128 bars.
        val size = camera.parameters.previewSize
        val label = ScanUtil.buildBitmap(pno, HmsScanBase.CODE128_SCAN_TYPE, size.width, size.height, null)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = Color.red(label.getPixel(x, y)).toByte()
        shadowOf(camera).invokePreviewCallback(frame)

        KeeperScreens.waitLong { shows(screen) == pno }
        assertEquals(pno, shows(screen))
        assertTrue(server.paths().contains("GET /api/courier/v1/parcels/$pno/find_v0"))
        assertEquals(View.VISIBLE, screen.requireView().findViewById<View>(R.id.toScan).visibility)
    }
}
