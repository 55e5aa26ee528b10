/*
 * Shows the courier's open tasks as clustered, numbered markers on a map and draws driving routes
 * to them. When the map is ready, the fragment sets up a cluster manager with a custom renderer
 * and info window, then takes one location fix. That fix triggers arrangeRoads, which sends the
 * task addresses as waypoints to the Directions API and asks for an optimized route that ends at
 * the store. Tapping a marker requests a route from the current location to that task and slides a
 * detail panel into view. requestDirections needs mCurrentLocation set first, and onDestroyView
 * cancels pending requests and location updates.
 */
package com.velmebex.express.main.task

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.base.LoggingFragment
import com.velmebex.express.core.AppConfigImp
import com.velmebex.express.courier.R
import com.velmebex.express.main.CourierShellActivity
import com.velmebex.express.main.me.DownloadListFragment
import com.velmebex.express.task.data.TaskItemData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.location.LocationCallbackAdapter
import com.velmebex.location.LocationHelper
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.maps.DirectionsApi
import com.google.maps.DirectionsApiRequest
import com.google.maps.GeoApiContext
import com.google.maps.PendingResult
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.google.maps.model.DirectionsResult
import com.google.maps.model.DirectionsRoute
import com.google.maps.model.TrafficModel
import com.google.maps.model.TravelMode
import org.jetbrains.anko.startActivity

class TaskMapFragment : LoggingFragment(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady; every method that touches it runs from that callback or later.
     */
    private lateinit var mMap: GoogleMap
    private var mMapFragment: SupportMapFragment? = null
    lateinit var mConfig: AppConfigImp
    /**
     * Holds the one in-flight directions request, so a newer request or onDestroyView can cancel
     * it.
     */
    private var mRouteRequest: DirectionsApiRequest? = null
    /**
     * Set from the first location fix and reset to null on failure; requestDirections uses it as
     * the route origin with !!, so it must be set before any directions request.
     */
    private var mCurrentLocation: LatLng? = null
    private var mLocationCallback: LocationCallbackAdapter? = null
    private val mLocationUpdater = LocationHelper()
    /**
     * Created in onMapReady; arrangeRoads clears it and refills it on each location result.
     */
    private var mClusterManager: ClusterManager<TaskClusterItem>? = null
    /**
     * Holds only the route drawn for a tapped marker, so the next tap or a camera move can remove
     * it; the store route drawn by arrangeRoads is not kept here.
     */
    private var mRoutePolyline: Polyline? = null
    /**
     * Built on the first request, reused afterwards, and shut down in onDestroyView.
     */
    private var mGeoApiContext: GeoApiContext? = null

    override fun getLayoutRes(): Int {
        return R.layout.fragment_task_on_map
    }

    override fun onViewPrepared(view: View?, savedInstanceState: Bundle?) {
        mConfig = ExpressApplication.instance().mConfig as AppConfigImp
        // If the child map fragment is missing, getMapAsync is never called and none of the map
        // setup below runs.
        mMapFragment = childFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        mMapFragment?.getMapAsync(this)
    }

    /**
     * Requests a driving route from mCurrentLocation to lng, passing the waypoints through and
     * letting the service reorder them. The callback hands the first route to onRouteReady on the
     * UI thread. For example, waypoints [A, B] may come back with waypointOrder [1, 0], meaning B
     * is visited first.
     */
    private fun requestDirections(
        lng: com.google.maps.model.LatLng,
        onRouteReady: (DirectionsRoute?) -> Unit,
        vararg waypoints: String
    ) {
        // Cancelling first means only the latest request's callback can deliver a route.
        mRouteRequest?.cancel()
        mRouteRequest = DirectionsApi.newRequest(
            mGeoApiContext ?: GeoApiContext.Builder().disableRetries().apiKey("YOUR_GOOGLE_MAPS_API_KEY").build()
                .also { mGeoApiContext = it }
        )
            .optimizeWaypoints(true)
            .mode(TravelMode.DRIVING)
            .departureTimeNow()
            .trafficModel(TrafficModel.BEST_GUESS)
            .alternatives(true)
            .origin(com.google.maps.model.LatLng(mCurrentLocation!!.latitude, mCurrentLocation!!.longitude))
            .destination(lng)
            .apply {
                // The waypoints call is skipped entirely when no waypoints were passed.
                if (waypoints.isNotEmpty()) {
                    waypoints(*waypoints)
                }
            }.apply {
                setCallback(object : PendingResult.Callback<DirectionsResult> {
                    override fun onFailure(e: Throwable?) {
                        e?.printStackTrace()
                    }

                    override fun onResult(result: DirectionsResult?) {
                        // Once the fragment is detached there is no activity to post to, so the
                        // result is dropped.
                        val host = activity ?: return
                        // A non-null but empty route list shows a toast and skips onRouteReady; a
                        // null route list still reaches onRouteReady, which then gets null.
                        if (result?.routes != null && result.routes.isEmpty()) {
                            // the callback runs off the main thread
                            host.runOnUiThread {
                                Toast.makeText(host, "error path", Toast.LENGTH_LONG).show()
                            }
                            return
                        }
                        host.runOnUiThread {
                            // Fragment.view is null after onDestroyView, so a late result never
                            // touches a destroyed layout.
                            if (view != null) {
                                onRouteReady.invoke(result?.routes?.firstOrNull())
                            }
                        }
                    }
                })
            }
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        if (googleMap == null) return
        mMap = googleMap
        // Any camera stop first clears the panel's selected flag, so the next camera move is
        // allowed to hide the panel again.
        mClusterManager = object : ClusterManager<TaskClusterItem>(_mActivity, mMap) {
            override fun onCameraIdle() {
                requireView().findViewById<LinearLayout>(R.id.infoWindowView).isSelected = false
                super.onCameraIdle()
            }
        }
        // The map's info window, camera-idle and marker-click events all go through the cluster
        // manager, which forwards them to its marker collections.
        mMap.setInfoWindowAdapter(mClusterManager?.markerManager)
        mMap.setOnCameraIdleListener(mClusterManager)
        mMap.setOnMarkerClickListener(mClusterManager)

        mMap.uiSettings.isMapToolbarEnabled = false
        mClusterManager?.let {
            // Each marker is drawn as a bitmap whose background and text style depend on the task
            // type. Its label is the item's name: the route order number, or empty for the store.
            it.renderer = object : DefaultClusterRenderer<TaskClusterItem>(_mActivity.applicationContext, mMap, it) {
                override fun onBeforeClusterItemRendered(item: TaskClusterItem, markerOptions: MarkerOptions) {
                    val iconGenerator = IconGenerator(_mActivity)
                    iconGenerator.setBackground(resources.getDrawable(markerIconFor(item.taskItemData.taskType)))
                    iconGenerator.setTextAppearance(textStyleFor(item.taskItemData.taskType))
                    markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(
                            iconGenerator.makeIcon(
                                item.name
                            )
                        )
                    )
                }
            }
        }
        // The info window text comes from the item the click listener stored in the panel's tag,
        // not from the marker passed in. Because getInfoWindow always returns a view,
        // getInfoContents is not used.
        mClusterManager?.markerCollection?.setInfoWindowAdapter(object : GoogleMap.InfoWindowAdapter {
            override fun getInfoContents(marker: Marker?): View {
                return TextView(_mActivity)
            }

            override fun getInfoWindow(marker: Marker?): View {
                val infoWindowView = LayoutInflater.from(_mActivity).inflate(R.layout.task_map_info_window, null)
                infoWindowView.findViewById<TextView>(R.id.distanceText).text =
                    (requireView().findViewById<LinearLayout>(R.id.infoWindowView).tag as? TaskClusterItem)?.taskItemData?.distance_text
                infoWindowView.findViewById<TextView>(R.id.arrivalTimeText).text =
                    (requireView().findViewById<LinearLayout>(
                        R.id.infoWindowView
                    ).tag as? TaskClusterItem)?.taskItemData?.arrivalTime
                return infoWindowView
            }
        })
        // The panel is marked selected and tagged with the item before the route arrives, so both
        // the info window and the camera listeners see this tap.
        mClusterManager?.setOnClusterItemClickListener { item ->
            mRoutePolyline?.remove()
            val infoWindowView = requireView().findViewById<LinearLayout>(R.id.infoWindowView)
            infoWindowView.isSelected = true
            infoWindowView.tag = item
            // The route callback draws the route, copies the first leg's distance and duration
            // into the item, then opens the marker's info window and zooms the camera to 12.
            requestDirections(item.taskItemData.latLng, {
                mRoutePolyline = mMap.addPolyline(PolylineOptions().apply {
                    color(Color.parseColor("#0eb914"))
                    it?.overviewPolyline?.decodePath()?.forEach {
                        add(LatLng(it.lat, it.lng))
                    }
                })
                val uView = requireView()
                uView.findViewById<TextView>(R.id.detailAddress).text = item.taskItemData.detail_address
                // This request passes no waypoints, so the route has a single leg and leg 0 covers
                // the whole trip.
                item.taskItemData.distance_text = it?.legs?.get(0)?.distance.toString()
                item.taskItemData.arrivalTime = it?.legs?.get(0)?.duration.toString()
                val renderer = mClusterManager?.renderer as DefaultClusterRenderer<TaskClusterItem>
                // If the renderer holds no marker for the item, the info window and camera move
                // are skipped.
                val marker = renderer.getMarker(item)
                marker?.let {
                    marker.showInfoWindow()
                    val cameraPosition = buildCameraPosition(marker.position, 12f)
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                }
                // The listener is replaced on every tap, so the navigation button always targets
                // the latest tapped item. If no app can handle the navigation intent, a toast is
                // shown and the download list screen opens instead.
                requireView().findViewById<TextView>(R.id.goMapText).setOnClickListener {
                    try {

                        val gmmIntentUri =
                            Uri.parse("google.navigation:q=${item.taskItemData.latLng.lat},${item.taskItemData.latLng.lng}")
                        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
                        mapIntent.setPackage("com.google.android.apps.maps")
                        startActivity(mapIntent)
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(requireActivity(), "please install google map app", Toast.LENGTH_SHORT).show()
                        requireActivity().startActivity<CourierShellActivity>(
                            "fragment_class_name" to DownloadListFragment::class.java.canonicalName
                        )
                    }
                }
                // Animating y back to the view's top undoes the translationY offset set by the
                // camera-move listener, sliding the panel and the type views back up over 200 ms.
                requireView().findViewById<LinearLayout>(R.id.infoWindowView)
                    .animate()
                    .y(requireView().findViewById<LinearLayout>(R.id.infoWindowView).top.toFloat())
                    .setInterpolator(LinearInterpolator())
                    .setDuration(200)
                    .start()
                requireView().findViewById<LinearLayout>(R.id.typeViews).animate().y(
                    requireView().findViewById<LinearLayout>(R.id.typeViews).top.toFloat()
                ).setInterpolator(LinearInterpolator()).setDuration(200).start()
            })

            return@setOnClusterItemClickListener true
        }
        // The panel is hidden only when it is unselected and fully shown (translationY 0). Then
        // the tap route is removed and the panel and type views slide down by the panel's measured
        // height. Because a tap sets selected and only onCameraIdle clears it, a freshly opened
        // panel survives until the camera has settled once.
        mMap.setOnCameraMoveStartedListener {
            val infoWindowView = view?.findViewById<LinearLayout>(R.id.infoWindowView)
                ?: return@setOnCameraMoveStartedListener
            if (!infoWindowView.isSelected) {
                if (infoWindowView.translationY == 0f) {
                    mRoutePolyline?.remove()
                    requireView().findViewById<LinearLayout>(R.id.infoWindowView)
                        .animate()
                        .translationY(requireView().findViewById<LinearLayout>(R.id.infoWindowView).measuredHeight.toFloat())
                        .setInterpolator(LinearInterpolator())
                        .setDuration(200)
                        .start()
                    requireView().findViewById<LinearLayout>(R.id.typeViews).animate().translationY(
                        requireView().findViewById<LinearLayout>(R.id.infoWindowView).measuredHeight.toFloat()
                    ).setInterpolator(LinearInterpolator()).setDuration(200).start()
                }
            }
        }
        // Both calls rely on mMap and mClusterManager, which are assigned above; the location
        // result goes on to arrange routes with them.
        enableMyLocation()
        startLocationUpdates()
    }

    /**
     * Type 0 gets one text style; every other type, including the store's 2, gets the other.
     */
    private fun textStyleFor(type: Int) = when (type) {
        0 -> R.style.text_14sp_0099
        else -> R.style.text_14sp_98fb
    }

    /**
     * arrangeRoads uses 0 for deliveries, 1 for pickups and 2 for the store, which falls through
     * to the destination icon.
     */
    private fun markerIconFor(type: Int) = when (type) {
        0 -> R.drawable.map_marker_delivery
        1 -> R.drawable.map_marker_pickup
        else -> R.drawable.icon_destination
    }


    /**
     * Does nothing without fine-location permission, and never requests that permission. The
     * my-location button is found by its view tag and moved from the top to vertical centre, but
     * only if its layout params are RelativeLayout ones.
     */
    private fun enableMyLocation() {
        if (ContextCompat.checkSelfPermission(
                ExpressApplication.instance(),
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            mMap.isMyLocationEnabled = true
            val myLocationButton =
                (mMapFragment?.view as? ViewGroup)?.findViewWithTag<View>("GoogleMapMyLocationButton")
            (myLocationButton?.layoutParams as? RelativeLayout.LayoutParams)?.apply {
                addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                addRule(RelativeLayout.CENTER_VERTICAL)
            }
        }
    }

    private fun startLocationUpdates() {
        // Stopping the previous callback keeps only one active listener when this method runs
        // again.
        mLocationCallback?.let {
            mLocationUpdater.stopLocationUpdate(it)
        }
        // Each branch stops its own updates, so this works as a one-shot fix: the first result,
        // failure or interruption ends it.
        mLocationCallback = object : LocationCallbackAdapter() {
            override fun onLocationFail() {
                mCurrentLocation = null
                mLocationUpdater.stopLocationUpdate(this)
            }

            override fun onLocationInterrupted() {
                mCurrentLocation = null
                mLocationUpdater.stopLocationUpdate(this)
            }

            override fun onLocationResult(result: LocationResult?) {
                super.onLocationResult(result)
                mLocationUpdater.stopLocationUpdate(this)
                // With a location, the camera moves to zoom 11 and arrangeRoads runs. A result
                // with no locations returns without arranging.
                result?.locations?.firstOrNull()?.let {
                    mCurrentLocation = LatLng(it.latitude, it.longitude)
                    val cameraPosition = buildCameraPosition(mCurrentLocation!!, 11f)
                    mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
                } ?: return
                arrangeRoads()
            }
        }
        mLocationUpdater.startLocationUpdate(_mActivity, mLocationCallback!!)
    }

    private fun buildCameraPosition(latLng: LatLng, zoom: Float): CameraPosition {
        return CameraPosition.Builder().target(latLng).zoom(zoom).build()
    }

    /**
     * Delivery tasks with state 0 are sent as address text and pickups with state 1 as coordinate
     * text. taskItemDataList keeps the same order as the waypoints, so the route's waypointOrder
     * can index into it. If both lists are empty, nothing is requested.
     */
    private fun arrangeRoads() {
        mConfig.mAppData?.let { appData ->
            var waypoints = arrayOf<String>()
            // Clearing before rebuilding stops repeated location results from adding duplicate
            // markers.
            mClusterManager?.clearItems()
            var taskItemDataList = listOf<TaskItemData>()
            val depositedOrder =
                appData.delivery.filter { it.state == 0 }
            // 计算已揽件商品最优路径
            for (delivered in depositedOrder) {
                waypoints += delivered.dst_detail_address
                taskItemDataList = taskItemDataList.plus(
                    TaskItemData(
                        latLng = com.google.maps.model.LatLng(
                            delivered.dst_lat,
                            delivered.dst_lng
                        ),
                        detail_address = delivered.dst_detail_address,
                        taskType = 0
                    )
                )
            }

            val depositedItems =
                appData.pickup.filter { it.state == 1 }
            for (deposited in depositedItems) {
                val src = com.google.maps.model.LatLng(deposited.src_lat, deposited.src_lng)
                // The maps-services LatLng prints as "lat,lng", which the Directions API accepts
                // as a waypoint.
                waypoints += src.toString()
                taskItemDataList = taskItemDataList.plus(
                    TaskItemData(
                        latLng = com.google.maps.model.LatLng(
                            deposited.src_lat,
                            deposited.src_lng
                        ),
                        detail_address = deposited.src_detail_address,
                        taskType = 1
                    )
                )
            }
            if (taskItemDataList.isEmpty()) return
            // The store is the route's destination; userInfo is asserted non-null.
            val worker =
                UserDataServiceFileImpl.getInstance().userInfo!!
            val hubLatLng = com.google.maps.model.LatLng(worker.store_lat, worker.store_lng)
            requestDirections(
                hubLatLng, { route ->
                    route?.let {
                        // With n waypoints the route has n+1 legs, and the last one ends at the
                        // store, so it is dropped. Leg i ends at
                        // taskItemDataList[waypointOrder[i]]. Example: with waypointOrder [2,0,1],
                        // leg 0 ends at item 2, which is labeled "1". The marker sits at the leg's
                        // end location, not at the task's own coordinates.
                        it.legs?.copyOfRange(0, it.legs.size - 1)?.forEachIndexed { index, leg ->
                            val item = taskItemDataList[it.waypointOrder[index]]
                            mClusterManager?.addItem(
                                TaskClusterItem(
                                    TaskItemData(
                                        leg.endLocation,
                                        item.detail_address,
                                        item.taskType,
                                        leg.distance.toString(),
                                        leg.duration.toString()
                                    ),
                                    (index + 1).toString()
                                )
                            )
                        }
                    }
                    // The store marker (type 2, empty label) is added even when no route came
                    // back.
                    mClusterManager?.addItem(TaskClusterItem(
                        TaskItemData(
                            com.google.maps.model.LatLng(worker.store_lat, worker.store_lng),
                            worker.store_name,
                            2
                        ), ""
                    ))
                    // Items added to the cluster manager do not appear on the map until cluster()
                    // runs.
                    mClusterManager?.cluster()

                    // This polyline is not kept in mRoutePolyline, so taps and camera moves never
                    // remove it.
                    mMap.addPolyline(PolylineOptions().apply {
                        color(Color.parseColor("#5479ef"))
                        route?.overviewPolyline?.decodePath()?.forEach {
                            add(LatLng(it.lat, it.lng))
                        }
                    })
                }, *waypoints
            )
        }
    }

    /**
     * Stops location updates, cancels the pending request and shuts down the API context before
     * the view goes; any later route result is then dropped by the view check in onResult.
     */
    override fun onDestroyView() {
        mLocationCallback?.let {
            mLocationUpdater.stopLocationUpdate(it)
        }
        mLocationCallback = null
        mRouteRequest?.cancel()
        mRouteRequest = null
        mGeoApiContext?.shutdown()
        mGeoApiContext = null
        super.onDestroyView()
    }
}
