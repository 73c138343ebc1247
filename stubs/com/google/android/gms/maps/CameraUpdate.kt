// Stand-in for Google Maps' CameraUpdate and CameraUpdateFactory: a new target and maybe a new zoom.
package com.google.android.gms.maps

import com.google.android.gms.maps.model.LatLng

class CameraUpdate internal constructor(internal val target: LatLng, internal val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLng(target: LatLng) = CameraUpdate(target, null)

    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate(target, zoom)
}
