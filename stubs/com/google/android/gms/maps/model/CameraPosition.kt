// Stand-in for Google Maps' CameraPosition: the point the map looks at and its zoom.
package com.google.android.gms.maps.model

class CameraPosition(val target: LatLng, val zoom: Float)
