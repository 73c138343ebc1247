// Stand-in for Google Maps' Marker: a point kept by the stand-in map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Marker internal constructor(val position: LatLng, val title: String?, private val map: GoogleMap) {
    fun remove() {
        map.markers.remove(this)
        map.changed()
    }
}
