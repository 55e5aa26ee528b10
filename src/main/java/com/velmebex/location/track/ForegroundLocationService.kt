/*
 * Runs location tracking as a media-browser service that, once started by an ACTION_START intent
 * or a play-from-media-id call on its media session, shows an ongoing media-style foreground
 * notification. It then asks the fused provider to deliver high-accuracy fixes, possibly batched,
 * as broadcasts to one fixed PendingIntent. onCreate builds the fused client, that PendingIntent,
 * a looping wake-locked player and the media session, and every later step relies on them. A
 * settings check gates each location request. Stopping leaves the foreground state, stops the
 * service and drops the request, and onDestroy drops it again and releases the session and player.
 */
package com.velmebex.location.track

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build.VERSION
import android.os.Build.VERSION_CODES
import android.os.Bundle
import android.os.PowerManager
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.media.MediaBrowserServiceCompat
import androidx.media.app.NotificationCompat.MediaStyle
import com.velmebex.location2.LocationHelper
import com.velmebex.location.api.FlashTrackClient
import com.velmebex.location.api.LocationMediaClient
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsResponse
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import java.io.IOException
import timber.log.Timber

class ForegroundLocationService : MediaBrowserServiceCompat(),
    AudioManager.OnAudioFocusChangeListener {

    private val tag = "ForeService"

    /**
     * Provides access to the Fused Location Provider API.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var locationManager: LocationManager
    private lateinit var mediaSession: MediaSessionCompat
    private lateinit var mediaPlayer: MediaPlayer
    private lateinit var mediaSessionCallback: MediaSessionCompat.Callback

    /**
     * Every caller gets the same root regardless of package or uid, and onLoadChildren answers any
     * parent with an empty list, so clients can connect to the session but find no media items.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        return BrowserRoot("root", null)
    }

    override fun onLoadChildren(
        parentId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        result.sendResult(ArrayList())
    }

    /**
     * The player loops the raw resource at volume 0.1 on the music stream and, through
     * setWakeMode, holds a partial wake lock while it plays; it is started only from
     * onPlayFromMediaId, not by ACTION_START.
     */
    private fun setupMediaPlayer() {
        mediaPlayer = MediaPlayer.create(applicationContext, R.raw.silence_music).apply {
            setWakeMode(applicationContext, PowerManager.PARTIAL_WAKE_LOCK)
            isLooping = true
            setAudioStreamType(AudioManager.STREAM_MUSIC)
            setVolume(0.1f, 0.1f)
        }
    }

    private fun setupMediaSession() {
        mediaSessionCallback = object : MediaSessionCompat.Callback() {
            // The media id and extras are ignored, so any play-from-id request activates the
            // session, starts the player and starts tracking.
            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                super.onPlayFromMediaId(mediaId, extras)
                try {
                    mediaSession.isActive = true
                    mediaPlayer.start()
                    startTracking()
                } catch (e: IOException) {
                }
            }

            override fun onStop() {
                super.onStop()
                stopTracking()
            }
        }

        // The session activity is a PendingIntent to this package's launch activity, or null when
        // the package has none.
        mediaSession =
            MediaSessionCompat(applicationContext, "ForegroundLocation").apply {
                setSessionActivity(packageManager?.getLaunchIntentForPackage(packageName)?.let {
                    PendingIntent.getActivity(
                        applicationContext,
                        0,
                        it,
                        0
                    )
                })
                isActive = true
            }


        // Publishing the token is what lets MediaBrowser clients that connect through onGetRoot
        // reach this session and its callback.
        mediaSession.setCallback(mediaSessionCallback)
        mediaSession.setFlags(
            MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
        )
        sessionToken = mediaSession.sessionToken
    }

    private lateinit var pendingIntent: PendingIntent


    private fun startTracking() {
        showForegroundNotification()
        requestLocationUpdates2()
    }

    @SuppressLint("MissingPermission")
    private fun requestLocationUpdates2() {
        // With a 5000 ms interval and a 10000 ms max wait, fixes may be batched so one delivery
        // carries about two of them, and fixes come no closer together than 2500 ms.
        val locationRequest = LocationRequest()
            .setInterval(INTERVAL_MS)
            .setFastestInterval(FASTEST_INTERVAL_MS)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
            .setMaxWaitTime(MAX_WAIT_MS)
        // Outside debug builds a fix is delivered only after at least 1 m of movement, while in
        // debug no distance filter applies.
        if (!FlashTrackClient.INSTANCE.isDebug()) {
            locationRequest.setSmallestDisplacement(1.0f)
        }
        LocationServices.getSettingsClient(this)
            .checkLocationSettings(
                LocationSettingsRequest.Builder()
                    .addLocationRequest(locationRequest).build()

            )
            .addOnFailureListener(object : OnFailureListener {
                // When the settings check fails, no location request is made; the failure is
                // logged together with whether location is enabled, and
                // LocationMediaClient.disconnect is called.
                override fun onFailure(e: Exception) {
                    val errorInfo = e.message
                    val isOn = LocationHelper.isLocationEnabled(applicationContext)
                    Timber.i("check client env fail & error message $errorInfo & location setting $isOn")
                    LocationMediaClient.disconnect()
                }
            })
            .addOnSuccessListener(object : OnSuccessListener<LocationSettingsResponse> {
                @SuppressLint("MissingPermission")
                override fun onSuccess(response: LocationSettingsResponse?) {
                    // Removing before requesting leaves one request tied to this PendingIntent
                    // however many times tracking is started; the request's outcome goes to
                    // RequestResultLogger.
                    fusedLocationClient.removeLocationUpdates(pendingIntent)
                    fusedLocationClient.requestLocationUpdates(
                        locationRequest,
                        pendingIntent
                    ).addOnCompleteListener(RequestResultLogger)

                    Timber.i("start request location update interval=5000,maxWaitTime=10000")
                }
            })
    }

    /**
     * stopForeground(true) also removes the notification; the location updates are removed here
     * and again in onDestroy.
     */
    private fun stopTracking() {
        stopForeground(true)
        stopSelf()
        fusedLocationClient.removeLocationUpdates(pendingIntent)
    }

    companion object {
        /**
         * The desired interval for location updates. Inexact. Updates may be more or less frequent.
         */
        const val INTERVAL_MS: Long = 5000L

        /**
         * The fastest rate for active location updates. Updates will never be more frequent
         * than this value.
         */
        private const val FASTEST_INTERVAL_MS: Long = 2500L

        private const val MAX_WAIT_MS: Long = 10_000L
        const val ACTION_START = "ACTION_START_FOREGROUND_SERVICE"
        const val ACTION_STOP = "ACTION_STOP_FOREGROUND_SERVICE"
    }

    /**
     * All lateinit fields that tracking uses are set here, before onStartCommand or a session
     * callback can reach startTracking.
     */
    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        pendingIntent = createLocationPendingIntent(this)
        locationManager = getSystemService(
            Context.LOCATION_SERVICE
        ) as LocationManager
        setupMediaPlayer()
        setupMediaSession()
        Timber.i("Location  ForegroundLocationService onCreate")

    }

    /**
     * The session is released before the player, and the player is released even when stopping it
     * fails.
     */
    override fun onDestroy() {
        fusedLocationClient.removeLocationUpdates(pendingIntent)
        mediaSession.isActive = false
        mediaSession.release()
        try {
            // Only a playing player is stopped, and the player is always released; an
            // IllegalStateException from a bad player state is swallowed.
            if (mediaPlayer.isPlaying) {
                mediaPlayer.stop()
            }
        } catch (e: IllegalStateException) {
        }
        mediaPlayer.release()

        Timber.i("Location  ForegroundLocationService onDestroy")

    }


    /**
     * Only the intent's action is acted on; the return value is left to the superclass.
     */
    override fun onStartCommand(intent: android.content.Intent?, flags: Int, startId: Int): Int {
        handleAction(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * A null intent, a null action or any other action string does nothing.
     */
    private fun handleAction(intent: android.content.Intent?) {
        intent?.action?.run {
            when (this) {
                ACTION_START -> startTracking()
                ACTION_STOP -> stopTracking()
            }
        }
    }

    /**
     * On O and above the notification goes to a channel created here, while below O no channel is
     * created. The fixed foreground id 1 means repeated starts replace the same notification.
     * MediaStyle ties the notification to the session token, and tapping it fires the session
     * activity.
     */
    private fun showForegroundNotification() {
        val controller = mediaSession.controller
        val channelId =
            if (VERSION.SDK_INT >= VERSION_CODES.O) {
                createNotificationChannel2("my_service", "My Background Service")
            } else {
                ""
            }

        val notificationBuilder =
            NotificationCompat.Builder(applicationContext, channelId).apply {
                setContentText("Flash kit กำลังทำงาน")
                setContentIntent(controller.sessionActivity)
                setAutoCancel(false)
                setOngoing(true)
                setContentIntent(controller.sessionActivity)
                setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                setSmallIcon(R.drawable.app_icon)
                setStyle(
                    MediaStyle()
                        .setMediaSession(mediaSession.sessionToken)
                        .setShowCancelButton(false)
                )
            }

        startForeground(
            1, notificationBuilder.build()
        )
    }

    /**
     * The channel has IMPORTANCE_NONE and private lockscreen visibility; creating a channel with
     * an existing id adds no second channel, so calling this on every start keeps a single one.
     */
    @RequiresApi(VERSION_CODES.O)
    private fun createNotificationChannel2(channelId: String, channelName: String): String {
        val chan = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_NONE)
        chan.lightColor = Color.BLUE
        chan.lockscreenVisibility = NotificationCompat.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(chan)
        return channelId
    }

    override fun onAudioFocusChange(focusChange: Int) {
    }

    /**
     * setPackage limits the broadcast to this app, and FLAG_UPDATE_CURRENT makes repeat calls
     * return the same PendingIntent, so the request and every removeLocationUpdates call refer to
     * one registration.
     */
    private fun createLocationPendingIntent(context: Context): PendingIntent {
        return PendingIntent.getBroadcast(
            context,
            274,
            Intent("com.flash.express.action.LOCATION_UPDATES").setPackage(context.packageName),
            PendingIntent.FLAG_UPDATE_CURRENT
        )
    }


}
