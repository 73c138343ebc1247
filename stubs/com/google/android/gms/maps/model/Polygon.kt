// Stand-in for Google Maps' Polygon: only the type and the fields the KML export reads.
package com.google.android.gms.maps.model

class Polygon internal constructor(val points: List<LatLng>, val strokeColor: Int)
