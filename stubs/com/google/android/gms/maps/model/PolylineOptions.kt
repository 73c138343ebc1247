// Stand-in for Google Maps' PolylineOptions: the colour of a new line.
package com.google.android.gms.maps.model

import android.graphics.Color

class PolylineOptions {
    var color = Color.BLACK
        private set

    fun color(color: Int) = apply { this.color = color }
}
