// Stand-in for Google Maps' CircleOptions: centre, radius in metres and stroke colour of a new circle.
package com.google.android.gms.maps.model

import android.graphics.Color

class CircleOptions {
    lateinit var center: LatLng
        private set
    var radius = 0.0
        private set
    var strokeColor = Color.BLACK
        private set

    fun center(center: LatLng) = apply { this.center = center }

    fun radius(radius: Double) = apply { this.radius = radius }

    fun strokeColor(color: Int) = apply { strokeColor = color }
}
