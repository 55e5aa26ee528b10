package com.velmebex.express.bigbar.keeper

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceView
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.huawei.hms.hmsscankit.RemoteView
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsScanBase
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.bigbar.InputOrderIdUploadFragment
import com.velmebex.express.bigbar.OrderIdInputFragment
import com.velmebex.express.driveout.BaseScanFragment
import com.velmebex.express.pickup.PickupScreens
import com.velmebex.widget.flowlayout.TagFlowLayout
import com.velmebex.widget.titlebar.TitleBar
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.user.UserDataServiceFileImpl
import com.wildma.idcardcamera.camera.CameraHolder
import com.wildma.idcardcamera.camera.LitterCodeCameraActivity
import com.velmebex.stub.CourierServer
import com.velmebex.stub.KeeperEndpoints
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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

    /**
     * Scans [code] as the scan screen offers it: with its camera when it shows the scan button, else on its title bar's
     * number entry (OrderIdInputFragment; or the parcel search's InputOrderIdUploadFragment, with a reason and a photo of the label).
     */
    fun scan(screen: BaseScanFragment, code: String) {
        if (screen._toScan?.visibility == View.VISIBLE) camera(screen, code) else typeNumber(screen, code)
    }

    private fun typeNumber(screen: BaseScanFragment, code: String) {
        val activity = screen.requireActivity()
        screen.requireView().findViewById<TitleBar>(R.id.titleBar).tvRight.performClick()
        val entry = { all(activity.supportFragmentManager.fragments).firstOrNull { (it is OrderIdInputFragment || it is InputOrderIdUploadFragment) && it.view != null } }
        waitLong { entry() != null }
        val input = entry()!!.requireView()
        input.findViewById<EditText>(R.id.edt_input_order).setText(code)
        input.findViewById<TagFlowLayout>(R.id.inputMark)?.let { reasons ->
            waitLong { reasons.childCount > 0 }
            reasons.getChildAt(0).performClick()
            PickupScreens.clickRow(input.findViewById(R.id._phone_recy), 0)
            AppTestSupport.takePhoto(activity)
        }
        input.findViewById<View>(R.id.tv_input_confrim).performClick()
        waitLong { entry() == null }
    }

    /**
     * A scan screen's camera (its scan button opens ScanKit's camera) looking at [code]'s Code 128 label: the device
     * creates the preview surface, and a preview frame (NV21) shows the bars.
     */
    private fun camera(screen: BaseScanFragment, code: String) {
        val button = screen.requireView().findViewById<View>(R.id.toScan)
        // The button takes one tap in 600 ms of the wall clock (the app's code reads System.currentTimeMillis, which
        // Robolectric leaves real there), so a second scan soon after the first waits that long in real time too.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(600)
        button.performClick()
        waitLong { screen.captureFragment.view != null }
        check(screen.captureFragment.view != null) { "no camera: ${screen.lifecycle.currentState} hidden ${screen.isHidden} added ${screen.captureFragment.isAdded} ${screen.captureFragment.lifecycle.currentState} attached ${screen.requireView().isAttachedToWindow} container ${screen.id}" }
        val remote = screen.captureFragment.requireView().findViewById<FrameLayout>(R.id.rim).getChildAt(0) as RemoteView
        val surface = remote.getChildAt(0) as SurfaceView
        shadowOf(surface).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(surface.holder) }
        val camera = RemoteView::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(remote) as Camera
        val size = camera.parameters.previewSize
        val label = ScanUtil.buildBitmap(code, HmsScanBase.CODE128_SCAN_TYPE, size.width, size.height, null)
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) frame[y * size.width + x] = Color.red(label.getPixel(x, y)).toByte()
        shadowOf(camera).invokePreviewCallback(frame)
        org.robolectric.shadows.ShadowLooper.idleMainLooper()
    }

    /**
     * The parcel-code camera (LitterCodeCameraActivity) that [from] started: the device creates its preview surface,
     * the shutter takes a preview frame, OK saves it, and its result goes back to [from].
     */
    fun codeCamera(from: Activity) {
        val started = shadowOf(from).nextStartedActivityForResult
        val camera = Robolectric.buildActivity(LitterCodeCameraActivity::class.java, started.intent).setup().get()
        val preview = camera.findViewById<SurfaceView>(R.id.camera_preview)
        shadowOf(preview).fakeSurfaceHolder.callbacks.toList().forEach { it.surfaceCreated(preview.holder) }
        camera.findViewById<View>(R.id.iv_camera_take).performClick()
        val size = CameraHolder.camera!!.parameters.previewSize
        shadowOf(CameraHolder.camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { 90 })
        waitLong { camera.findViewById<View>(R.id.ll_camera_result).visibility == View.VISIBLE }
        camera.findViewById<View>(R.id.iv_camera_result_ok).performClick()
        shadowOf(from).receiveResult(started.intent, shadowOf(camera).resultCode, shadowOf(camera).resultIntent)
    }
}
