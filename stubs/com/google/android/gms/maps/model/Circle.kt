// Stand-in for Google Maps' Circle: a centre and a radius in metres kept by the stand-in map.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class Circle internal constructor(
    val center: LatLng,
    val radius: Double,
    strokeColor: Int,
    private val map: GoogleMap
) {
    var strokeColor = strokeColor
        set(value) {
            field = value
            map.changed()
        }
    var isClickable = false

    fun remove() {
        map.circles.remove(this)
        map.changed()
    }
}
