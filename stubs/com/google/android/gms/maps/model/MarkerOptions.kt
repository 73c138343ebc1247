// Stand-in for Google Maps' MarkerOptions: position and title of a new marker.
package com.google.android.gms.maps.model

class MarkerOptions {
    lateinit var position: LatLng
        private set
    var title: String? = null
        private set

    fun position(position: LatLng) = apply { this.position = position }

    fun title(title: String?) = apply { this.title = title }
}
