/*
 * Seeds failed photo-upload rows straight into uploadTaskDao, opens UploadFailTaskListActivity and
 * presses reUpload. It then follows the queued work until BackgroundEndpoints on the local server
 * shows the photo attached to the parcel. Each test starts its own server and calls
 * DeviceNetwork.validated before running, and the server is stopped afterwards. The first test
 * follows one task to its OSS key and bytes. The second seeds eleven rows to show that one press
 * sends ten and leaves the eleventh listed for the next press.
 */
package com.velmebex.express.upload2

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import com.google.gson.Gson
import com.velmebex.express.AppTestSupport
import com.velmebex.express.configuration.data.UploadTaskItem
import com.velmebex.express.core.getFlashAppDatabase
import com.velmebex.express.courier.R
import com.velmebex.express.workers.DeviceNetwork
import com.velmebex.express.workers.ImageType
import com.velmebex.stub.BackgroundEndpoints
import com.velmebex.stub.CourierServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.velmebex.express.upload.NumericAddressShadow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Background photo upload: a task that failed 8 times waits in the failed-upload list (the main screen's banner
 * opens it); "upload again" hands it back to UploadWorker, which puts the photo on OSS and attaches it to the parcel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [NumericAddressShadow::class])
class UploadFailTaskListTest {
    private lateinit var server: CourierServer
    private val pno = "TH01011A2B3C4"

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        DeviceNetwork.validated()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * The server keeps its endpoint parts in a private field named parts. Reflection opens it and
     * takes the first BackgroundEndpoints, whose parcelPhotos and uploads maps the assertions
     * read. It is looked up again at every check rather than kept.
     */
    private fun background(): BackgroundEndpoints = server.javaClass.getDeclaredField("parts").let { f ->
        f.isAccessible = true
        (f.get(server) as List<*>).filterIsInstance<BackgroundEndpoints>().first()
    }

    @Test
    fun failedUploadIsListedAndSentAgain() {
        AppTestSupport.login(server)
        val app = RuntimeEnvironment.getApplication()
        // Five bytes are written here, so the uploaded body checked at the end must be exactly 5
        // bytes.
        val photo = File(app.cacheDir, "label.jpg").apply { writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)) }
        val dao = getFlashAppDatabase().uploadTaskDao()
        // The row as UploadWorker stores a task with no earlier keys: "" (its keys joined).
        runBlocking(Dispatchers.IO) {
            // The image column is a JSON list of JSON strings, each an ImageType serialized on its
            // own, so the photo path is encoded twice.
            dao.addItem(UploadTaskItem(pno, Gson().toJson(listOf(Gson().toJson(ImageType(photo.path, true)))),
                "Somchai", pno, "", "8 request object_key ==> network error"))
        }

        val list = Robolectric.buildActivity(UploadFailTaskListActivity::class.java).setup().get()
        val recycler = list.findViewById<RecyclerView>(R.id.uploadFailRecycler)
        // Both the adapter count and the laid-out child count must reach 1, so getChildAt(0) has a
        // row before its text is read.
        AppTestSupport.waitFor { recycler.adapter?.itemCount == 1 && recycler.childCount == 1 }
        assertEquals(pno, recycler.getChildAt(0).findViewById<TextView>(R.id.textView).text.toString())

        list.findViewById<Button>(R.id.reUpload).performClick()
        AppTestSupport.waitFor { list.isFinishing }
        assertTrue(runBlocking(Dispatchers.IO) { dao.queryTen() }.isEmpty())
        // After the press the DAO holds no rows, and exactly one WorkInfo exists under unique work
        // named after the pno.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork(pno).get().size)

        // UploadWorker: t3/upload_photos, the PUT to OSS, then t3/kit_upload_image.
        AppTestSupport.waitFor { background().parcelPhotos[pno] != null }
        // The message lists the server's paths and the work states, showing where the chain
        // stopped if the photo never reached the server.
        assertNotNull("server saw ${server.paths()}; work ${WorkManager.getInstance(app).getWorkInfosForUniqueWork(pno).get()}",
            background().parcelPhotos[pno])
        val key = background().parcelPhotos[pno]!!.single()
        // A single key is expected; it must start with t3/SRC- and end with .jpg.
        assertTrue(key, key.startsWith("t3/SRC-") && key.endsWith(".jpg"))
        // The OSS body must have the 5 bytes of the file written above.
        assertEquals(5, background().uploads[key]!!.size)
    }

    @Test
    fun reUploadKeepsTheFailedTasksNotListed() {
        AppTestSupport.login(server)
        val app = RuntimeEnvironment.getApplication()
        val photo = File(app.cacheDir, "label.jpg").apply { writeBytes(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 1, 2, 3)) }
        val dao = getFlashAppDatabase().uploadTaskDao()
        // Eleven failed tasks: the list shows ten, and "upload again" sends those ten.
        val pnos = (1..11).map { "TH01011A2B3%02d".format(it) }
        runBlocking(Dispatchers.IO) {
            pnos.forEach { dao.addItem(UploadTaskItem(it, Gson().toJson(listOf(Gson().toJson(ImageType(photo.path, true)))),
                "Somchai", it, "", "8 request object_key ==> network error")) }
        }
        val list = Robolectric.buildActivity(UploadFailTaskListActivity::class.java).setup().get()
        // Eleven rows are seeded but the list is expected to hold ten.
        AppTestSupport.waitFor { list.findViewById<RecyclerView>(R.id.uploadFailRecycler).adapter?.itemCount == 10 }
        list.findViewById<Button>(R.id.reUpload).performClick()
        AppTestSupport.waitFor { list.isFinishing }
        AppTestSupport.waitFor { background().parcelPhotos.size == 10 }

        // The eleventh waits in the list for the next "upload again".
        val left = pnos.single { WorkManager.getInstance(app).getWorkInfosForUniqueWork(it).get().isEmpty() }
        val again = Robolectric.buildActivity(UploadFailTaskListActivity::class.java).setup().get()
        val recycler = again.findViewById<RecyclerView>(R.id.uploadFailRecycler)
        AppTestSupport.waitFor { recycler.adapter?.itemCount == 1 && recycler.childCount == 1 }
        assertEquals(1, recycler.childCount)
        assertEquals(left, recycler.getChildAt(0).findViewById<TextView>(R.id.textView).text.toString())
        again.findViewById<Button>(R.id.reUpload).performClick()
        AppTestSupport.waitFor { again.isFinishing && background().parcelPhotos.containsKey(left) }
        // After the second press no rows at all remain in the DAO.
        assertTrue(runBlocking(Dispatchers.IO) { dao.queryAllItems() }.isEmpty())
    }
}
