// Stand-in for Google Maps' Polyline: a line through points kept by the stand-in map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Polyline internal constructor(val color: Int, private val map: GoogleMap) {
    var points: List<LatLng> = emptyList()
        set(value) {
            field = value
            map.changed()
        }

    fun remove() {
        map.polylines.remove(this)
        map.changed()
    }
}
