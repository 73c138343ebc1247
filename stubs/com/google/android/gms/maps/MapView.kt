// Stand-in for Google Maps' MapView: draws the stand-in map's shapes plainly (equirectangular
// around the camera target) and turns a tap into a GoogleMap.performClick at the tapped point.
package com.google.android.gms.maps

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.google.android.gms.maps.model.LatLng

class MapView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    private val map = GoogleMap { invalidate() }
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 4f; textSize = 24f }

    /**
     * The callback runs at once, inside this call, while Google's MapView calls it back later,
     * once the map is ready.
     */
    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)

    private fun x(point: LatLng) =
        width / 2f + ((point.longitude - map.cameraPosition.target.longitude) * map.pixelsPerDegree).toFloat()

    private fun y(point: LatLng) =
        height / 2f - ((point.latitude - map.cameraPosition.target.latitude) * map.pixelsPerDegree).toFloat()

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(
            when (map.mapType) {
                GoogleMap.MAP_TYPE_SATELLITE -> Color.rgb(40, 70, 40)
                GoogleMap.MAP_TYPE_TERRAIN -> Color.rgb(220, 210, 180)
                GoogleMap.MAP_TYPE_HYBRID -> Color.rgb(70, 90, 70)
                else -> Color.rgb(235, 235, 225)
            }
        )
        paint.style = Paint.Style.STROKE
        for (circle in map.circles) {
            paint.color = circle.strokeColor
            // 111320 m per degree of latitude
            canvas.drawCircle(x(circle.center), y(circle.center), (circle.radius / 111320 * map.pixelsPerDegree).toFloat(), paint)
        }
        for (line in map.polylines) {
            paint.color = line.color
            line.points.zipWithNext { a, b -> canvas.drawLine(x(a), y(a), x(b), y(b), paint) }
        }
        paint.style = Paint.Style.FILL
        for (marker in map.markers) {
            paint.color = Color.RED
            canvas.drawCircle(x(marker.position), y(marker.position), 12f, paint)
            paint.color = Color.BLACK
            marker.title?.let { canvas.drawText(it, x(marker.position) + 16, y(marker.position), paint) }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every finger lift counts as a tap at that point, so drags neither pan nor zoom the
        // camera as they do on Google's map.
        if (event.action == MotionEvent.ACTION_UP) {
            val target = map.cameraPosition.target
            map.performClick(
                LatLng(
                    target.latitude - (event.y - height / 2f) / map.pixelsPerDegree,
                    target.longitude + (event.x - width / 2f) / map.pixelsPerDegree
                )
            )
        }
        return true
    }
}
