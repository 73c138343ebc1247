// Small working replacement for Google's Geocoding server: answers reverse geocoding from a local list of places.
package geocoding

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class GeocodingServer(private val places: List<Place>, port: Int = 0, private val radiusMeters: Double = 1000.0) {

    class Place(val name: String, val lat: Double, val lng: Double)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)

    /** Base URL to give APIClient.baseUrl. */
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/maps/api/geocode/json") { answer(it) }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").associate {
            val pair = it.split("=", limit = 2)
            URLDecoder.decode(pair[0], "UTF-8") to URLDecoder.decode(pair.getOrElse(1) { "" }, "UTF-8")
        }
        // Only latlng is read and the key parameter is ignored, while Google's service answers a
        // request without a valid key with REQUEST_DENIED.
        val latLng = query["latlng"]?.split(",")?.map { it.trim().toDoubleOrNull() }
        val body = if (latLng == null || latLng.size != 2 || latLng.any { it == null }) {
            mapOf("results" to emptyList<Any>(), "status" to "INVALID_REQUEST")
        } else {
            // Each result holds only formatted_address, the name of a place within radiusMeters,
            // nearest first, while Google's results also carry geometry, place ids, types and
            // address components.
            val results = places.map { it to distance(latLng[0]!!, latLng[1]!!, it.lat, it.lng) }
                .filter { it.second <= radiusMeters }
                .sortedBy { it.second }
                .map { mapOf("formatted_address" to it.first.name) }
            mapOf("results" to results, "status" to if (results.isEmpty()) "ZERO_RESULTS" else "OK")
        }
        val bytes = Gson().toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** Great-circle distance in metres. */
    private fun distance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLng / 2).pow(2)
        return 2 * 6371000.0 * asin(sqrt(a))
    }

    companion object {
        /** Reads "lat,lng,name" lines; lines starting with # are comments. */
        fun loadPlaces(path: String): List<Place> = File(path).readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .map {
                val (lat, lng, name) = it.split(",", limit = 3)
                Place(name.trim(), lat.toDouble(), lng.toDouble())
            }
    }
}

/** Runs the server: arguments are the port (default 8080) and the places file (default stubs/geocoding/places.csv). */
fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8080
    val server = GeocodingServer(GeocodingServer.loadPlaces(args.getOrNull(1) ?: "stubs/geocoding/places.csv"), port)
    server.start()
    println("Geocoding server at ${server.url}")
}
