/*
 * Holds one media-browser connection to a given service and, once connected, asks it to play media
 * id "location". The browser connects during construction. onConnected builds the controller and
 * registers a callback that routes session destruction into the suspended path, which stops
 * playback. The companion keeps a single volatile instance created with double-checked locking.
 * disconnect drops the connection and clears it. isConnected reports only whether an instance
 * exists, not the browser's state.
 */
package com.velmebex.location.api

import android.content.ComponentName
import android.content.Context
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaControllerCompat

class LocationMediaClient(context: Context, serviceComponent: ComponentName) {

    private val callback = MediaConnectionCallback(context)
    /**
     * connect() runs while the object is being built, so callbacks can arrive after getInstance
     * returns; callback is declared above so it is set first.
     */
    private val mediaBrowser = MediaBrowserCompat(
            context, serviceComponent, callback, null
    ).apply { connect() }

    /**
     * Assigned only in onConnected; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mediaController: MediaControllerCompat

    fun getTransportControls(): MediaControllerCompat.TransportControls =
            mediaController.transportControls

    private inner class MediaConnectionCallback(private val context: Context) :
            MediaBrowserCompat.ConnectionCallback() {
        override fun onConnected() {
            mediaController = MediaControllerCompat(context, mediaBrowser.sessionToken).apply {
                registerCallback(MediaControllerCallback())
            }
            getTransportControls().playFromMediaId("location", null)
        }

        override fun onConnectionFailed() {
            // Failure can arrive before any controller was made, so stop is sent only if one
            // exists.
            if (this@LocationMediaClient::mediaController.isInitialized) {
                getTransportControls().stop()
            }
        }

        override fun onConnectionSuspended() {
            getTransportControls().stop()
        }
    }

    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onSessionDestroyed() {
            // Reuses the suspension handler so a destroyed session also stops transport.
            callback.onConnectionSuspended()
        }
    }

    companion object {
        @Volatile
        private var instance: LocationMediaClient? = null
        fun disconnect() {
            instance?.mediaBrowser?.disconnect()
            instance = null
        }

        fun getInstance(context: Context, serviceComponent: ComponentName) =
                instance ?: synchronized(this) {
                    instance ?: LocationMediaClient(
                            context, serviceComponent
                    ).also { instance = it }
                }

        fun isConnected(): Boolean {
            return instance != null
        }
    }
}
