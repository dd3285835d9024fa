/*
 * Hosts a Google map in a child fragment. When the map is ready, it turns on the my-location layer
 * and moves the camera to the last known position. onCreateView creates the child map fragment
 * once and asks it for the map asynchronously, with this fragment as callback. It then places that
 * fragment in the R.id.map container of each newly inflated view, and onMapReady does all the
 * location work.
 */
package ru.fenviro.gpsinfopremium.ui.fragments

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng

import ru.fenviro.gpsinfopremium.R

class MapGpsFragment: Fragment(), OnMapReadyCallback {

    /**
     * Kept across view recreation, so getMapAsync is called only for the first view and later
     * views reuse the same map fragment.
     */
    private var mapFragment: SupportMapFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_map, container, false)

        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()

            mapFragment!!.getMapAsync(this)
        }

        // Runs on every onCreateView, replacing whatever the container holds with the stored map
        // fragment.
        childFragmentManager.beginTransaction().replace(R.id.map, mapFragment!!).commit()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // The map can finish loading after the fragment has left its activity.
        if (context != null) {
            if (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
            ||
                (ActivityCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED)
            ) {
                // Needs either permission; shows the device's position dot and a button that
                // recentres the map on it.
                googleMap.isMyLocationEnabled = true

                googleMap.uiSettings.isMyLocationButtonEnabled = true
            }

            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context!!)

            // Moving the camera takes either permission, as the check above does.
            if (ActivityCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(
                    context!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                fusedLocationClient.lastLocation
                    .addOnSuccessListener({ location -> // The last known location can be null
                        if (location != null) {
                            // Zoom 14 around the fix; animateCamera moves there gradually instead
                            // of jumping.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 14f))
                        }
                    })
            }
        }
    }

    /**
     * Only defers to the base class; the map's location layer is already set up in onMapReady, so
     * nothing is registered here.
     */
    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }
}
