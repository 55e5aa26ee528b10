package com.velmebex.location.track

import android.Manifest
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.support.v4.media.session.MediaSessionCompat
import androidx.media.MediaBrowserServiceCompat
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.velmebex.core.net.OKHttpWrapper
import com.velmebex.express.AppTestSupport
import com.velmebex.express.courier.R
import com.velmebex.express.main.ExpressActivity
import com.velmebex.express.main.ShadowWordUtil
import com.velmebex.location.api.FlashTrackClient
import com.velmebex.location.api.LocationMediaClient
import com.velmebex.stub.CourierServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Background location tracking: the main screen schedules LocationWorker, which binds
 * ForegroundLocationService; its fused-location request hands each fix to LocationUpdatesReceiver,
 * and the app's next request carries it as X-Device-Lng / X-Device-Lat.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [ShadowWordUtil::class, LocationTrackTest.PlaySettings::class, LocationTrackTest.PlayFusedLocation::class],
    instrumentedPackages = ["com.velmebex.express.util.WordUtil", "com.google.android.gms.location"]
)
class LocationTrackTest {
    /** Google Play services on the phone: location settings are satisfied. */
    @Implements(SettingsClient::class)
    class PlaySettings {
        @Implementation
        fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> =
            Tasks.forResult(LocationSettingsResponse())
    }

    /** Google Play services' fused provider: keeps the PendingIntents it is asked to deliver fixes to. */
    @Implements(FusedLocationProviderClient::class)
    class PlayFusedLocation {
        @Implementation
        fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent): Task<Void> {
            requests += intent
            return Tasks.forResult(null)
        }

        @Implementation
        fun removeLocationUpdates(intent: PendingIntent): Task<Void> {
            requests -= intent
            return Tasks.forResult(null)
        }

        companion object {
            val requests = mutableListOf<PendingIntent>()
        }
    }

    private lateinit var server: CourierServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = AppTestSupport.startServer()
        PlayFusedLocation.requests.clear()
    }

    @After
    fun tearDown() {
        LocationMediaClient.disconnect()
        server.stop()
    }

    @Test
    fun mainScreenStartsTrackingAndRequestsCarryTheLatestFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        // The system creates the app's media browser service when LocationMediaClient binds to it.
        val component = ComponentName(app, ForegroundLocationService::class.java)
        val service = Robolectric.buildService(ForegroundLocationService::class.java).create().get()
        val bind = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, service.onBind(bind))

        val main = Robolectric.buildActivity(ExpressActivity::class.java, AppTestSupport.login(server)).setup().get()
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork(FlashTrackClient.workerName).get().single() }
        assertEquals(WorkInfo.State.ENQUEUED, work().state)
        // JobScheduler fires the job (SystemJobService starts the work by its id); the worker binds the service 1 s later.
        WorkManagerImpl.getInstance(app)!!.startWork(work().id.toString())
        AppTestSupport.waitFor { ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS); LocationMediaClient.isConnected() }
        // Robolectric has no media session service: the client's play command is handed to the service's session here.
        val callback = ForegroundLocationService::class.java.getDeclaredField("mediaSessionCallback").apply { isAccessible = true }
        (callback.get(service) as MediaSessionCompat.Callback).onPlayFromMediaId("location", null)
        AppTestSupport.waitFor { PlayFusedLocation.requests.isNotEmpty() }
        assertNotNull(shadowOf(service).lastForegroundNotification)

        // The fix goes to the manifest's LocationUpdatesReceiver.
        val fix = Location("fused").apply { longitude = 100.5018; latitude = 13.7563; time = 1_700_000_000_000 }
        PlayFusedLocation.requests[0].send(app, 0,
            Intent().putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(listOf(fix))))
        ShadowLooper.idleMainLooper()
        val before = synchronized(server) { server.calls.size }
        // The app keeps the unread count for 60 s; dropping the cache stands for that minute, and another tab asks again.
        OKHttpWrapper.getClientInstance().cache()?.evictAll()
        main.findViewById<View>(R.id.btnMe).performClick()
        val sent = { synchronized(server) { server.calls.drop(before).firstOrNull { it.headers["x-device-lng"] == "100.5018" } } }
        AppTestSupport.waitFor { sent() != null }
        assertEquals("13.7563", sent()!!.headers["x-device-lat"])
        assertEquals("1700000000", sent()!!.headers["x-device-location-at"])
    }
}
