/*
 * Turns saved geolocations or the shapes drawn on a Google Map into a KML document and hands the
 * written file to a share intent. Each public export method builds a DOM tree with a kml root
 * holding one Document element, appends one Placemark per item, and passes the tree to
 * buildAndSaveXml. That method serialises the tree to indented UTF-8 text and calls saveFile.
 * saveFile writes the text under the app's external downloads directory with a timestamped name.
 * If writing succeeded it starts an ACTION_SEND with a FileProvider URI; otherwise it shows a
 * toast. Nothing is kept between calls.
 */
package com.zalrenor.geocoordenadas.utils

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.Polyline
import com.zalrenor.geocoordenadas.R
import com.zalrenor.geocoordenadas.db.Geolocation

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Calendar

import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

import org.w3c.dom.Document

object KmlUtils {
    // KML colours are aabbggrr while Android ints are aarrggbb, so red and blue trade places here
    // and alpha becomes 0xFF. For example, 0xFF3366CC is written as "ffcc6633".
    private fun kmlColor(argb: Int): String =
        Integer.toHexString(Color.rgb(Color.blue(argb), Color.green(argb), Color.red(argb)))

    /**
     * fileNamePrefix becomes the start of the saved file name; geolocation exports use the default
     * and map exports pass "Map".
     */
    private fun buildAndSaveXml(xml: Document, context: Context, fileNamePrefix: String = "Locations") {
        val transformerFactory = TransformerFactory.newInstance()
        val transformer = transformerFactory.newTransformer()

        // Adjust to create formatted files
        transformer.setOutputProperty(OutputKeys.METHOD, "xml")
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        // Sets four spaces per nesting level through an Apache-specific output property key.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4")
        val writer = StringWriter()

        // The whole document is serialised into memory before any file is opened, so a transform
        // failure throws here and neither a file nor a share intent is produced.
        transformer.transform(DOMSource(xml), StreamResult(writer))
        val xmlString = writer.toString()

        saveFile(xmlString, context, fileNamePrefix)
    }

    @SuppressLint("SimpleDateFormat")
    private fun saveFile(content: String, context: Context, fileNamePrefix: String) {
        val targetDirectory =
            context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)

        var file: File? = null

        // getExternalFilesDir returns null when shared storage is unavailable. In that case, or
        // when the file can't be written, file is null and only the toast is shown.
        if (targetDirectory != null && targetDirectory.canWrite()) {
            // All exports go to a GeoCoordinates subfolder; FileProvider.getUriForFile throws if
            // the provider's configured paths don't cover this folder.
            val filePath = targetDirectory.absolutePath + "/GeoCoordinates"

            val fileDir = File(filePath)

            // The result is ignored: if the folder can't be created, opening the stream below
            // fails and file becomes null.
            fileDir.mkdirs()

            val format = SimpleDateFormat(
                "yyyy-MM-dd_HH_mm_ss"
            )

            val calendar = Calendar.getInstance()

            // The name is the prefix, an underscore, then the timestamp with hyphens in the date
            // and underscores in the time, ending in .kml. Two exports with the same prefix in the
            // same second get the same name, and the later one overwrites the earlier.
            file = File(
                fileDir,
                "${fileNamePrefix}_${format.format(calendar.time)}.kml"
            )

            // file is reset to null on any failure below so the share step is skipped; after a
            // failed write the stream is still closed, because fos stays non-null.
            var fos: FileOutputStream? = null
            try {
                fos = FileOutputStream(file)
            } catch (e: FileNotFoundException) {
                Log.e("Ex", e.toString())
                file = null
            }

            if (fos != null) {
                try {
                    // Kotlin's toByteArray encodes as UTF-8, matching the encoding declared in the
                    // XML header.
                    fos.write(content.toByteArray())
                } catch (e: IOException) {
                    Log.e("Ex", e.toString())
                    file = null
                }
            }

            if (fos != null) {
                try {
                    fos.close()
                } catch (e: IOException) {
                    Log.e("Ex", e.toString())
                    file = null
                }
            }
        }

        // file is non-null here only when the directory was writable and the open, write and close
        // all succeeded.
        if (file != null) {
            val applicationContext = context.applicationContext

            // Share the file through the app's FileProvider
            val uri: Uri = FileProvider.getUriForFile(
                context,
                applicationContext.packageName + ".provider",
                file
            )

            val intent = Intent(Intent.ACTION_SEND)
            intent.putExtra(
                Intent.EXTRA_SUBJECT,
                context.getString(R.string.app_name)
            )

            intent.putExtra(Intent.EXTRA_STREAM, uri)

            // The content URI from FileProvider can be read by the receiving app only through this
            // grant.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // Receiving apps are matched against this KML MIME type.
            intent.type = "application/vnd.google-earth.kml+xml"

            ContextCompat.startActivity(context, intent, null)
        } else {
            Toast.makeText(context, R.string.cant_save, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes one point Placemark per Geolocation, in list order; an empty list still yields a kml
     * file with an empty Document.
     */
    fun exportGeolocations(locations: List<Geolocation>, context: Context) {
        val docBuilderFactory = DocumentBuilderFactory.newInstance()
        val docBuilder = docBuilderFactory.newDocumentBuilder()
        val doc = docBuilder.newDocument()

        val root = doc.createElement("kml")
        root.setAttribute("xmlns", "http://www.opengis.net/kml/2.2")
        doc.appendChild(root)

        val content = doc.createElement("Document")
        root.appendChild(content)

        for (pos in locations) {
            val placemark = doc.createElement("Placemark")
            val name = doc.createElement("name")
            placemark.appendChild(name)
            val nameText = doc.createTextNode(pos.name)
            // On a freshly created element lastChild is null, and insertBefore with a null
            // reference appends, so this adds the text as the only child; the same pattern recurs
            // throughout.
            name.insertBefore(nameText, name.lastChild)
            val point = doc.createElement("Point")
            placemark.appendChild(point)
            val coordinates = doc.createElement("coordinates")
            point.appendChild(coordinates)
            // KML coordinates are longitude,latitude,altitude, so lng comes first; altitude is
            // always 0.
            val coord = doc.createTextNode("${pos.lng},${pos.lat},0")
            coordinates.insertBefore(coord, coordinates.lastChild)
            content.appendChild(placemark)
        }

        buildAndSaveXml(doc, context)
    }

    /**
     * Shapes are written in the order markers, circles, polygons, polylines, whatever the
     * parameter order. Every array element is dereferenced with !!, so a null entry throws
     * NullPointerException before anything is saved.
     */
    fun exportMap(
        markers: Array<Marker?>,
        circles: Array<Circle?>,
        polylines: Array<Polyline?>,
        polygons: Array<Polygon?>,
        context: Context
    ) {
        val docBuilderFactory = DocumentBuilderFactory.newInstance()
        val docBuilder = docBuilderFactory.newDocumentBuilder()
        val doc = docBuilder.newDocument()

        val root = doc.createElement("kml")
        root.setAttribute("xmlns", "http://www.opengis.net/kml/2.2")
        doc.appendChild(root)

        val content = doc.createElement("Document")
        root.appendChild(content)

        for (pos in markers) {
            val placemark = doc.createElement("Placemark")
            // A marker without a title gets a Placemark with no name element.
            if (pos!!.title != null) {
                val name = doc.createElement("name")
                placemark.appendChild(name)
                val nameText = doc.createTextNode(pos.title)
                name.insertBefore(nameText, name.lastChild)
            }
            val point = doc.createElement("Point")
            placemark.appendChild(point)
            val coordinates = doc.createElement("coordinates")
            point.appendChild(coordinates)
            // Longitude first, altitude fixed at 0, as for geolocations.
            val coord = doc.createTextNode("${pos.position.longitude},${pos.position.latitude},0")
            coordinates.insertBefore(coord, coordinates.lastChild)
            content.appendChild(placemark)
        }

        for (pos in circles) {
            val placemark = doc.createElement("Placemark")
            val style = doc.createElement("Style")
            placemark.appendChild(style)
            val lineStyle = doc.createElement("LineStyle")
            style.appendChild(lineStyle)
            val color = doc.createElement("color")
            lineStyle.appendChild(color)

            // The circle itself keeps its colour.
            val colorText = doc.createTextNode(kmlColor(pos!!.strokeColor))
            color.insertBefore(colorText, color.lastChild)
            val width = doc.createElement("width")
            lineStyle.appendChild(width)
            // Every exported shape uses a fixed width of 2, whatever its stroke width on the map.
            val widthText = doc.createTextNode("2")
            width.insertBefore(widthText, width.lastChild)

            val linestring = doc.createElement("LineString")
            placemark.appendChild(linestring)
            val coordinates = doc.createElement("coordinates")
            linestring.appendChild(coordinates)
            val lat = Math.toRadians(pos.center.latitude)
            val lng = Math.toRadians(pos.center.longitude)
            // d is the radius as an angle in radians: metres to kilometres, then divided by a mean
            // Earth radius of 6371 km. For a 6371 m circle, d = 6.371 / 6371 = 0.001 rad.
            val d = pos.radius / 1000 / 6371 /* radius of the Earth*/
            var str = ""
            // Bearings run from 0 to 360 degrees inclusive in one-degree steps, giving 361 points;
            // the last equals the first, so the LineString closes the ring.
            for (x in 0..360) {
                val brng = Math.toRadians(x.toDouble())
                // Great-circle destination formula: the point at angular distance d from the
                // centre along bearing brng. At bearing 0 it reduces to latOut = lat + d and
                // lngOut = lng, a point due north of the centre.
                val latOut = asin(sin(lat) * cos(d) + cos(lat) * sin(d) * cos(brng))
                val lngOut =
                    lng + atan2(sin(brng) * sin(d) * cos(lat), cos(d) - sin(lat) * sin(latOut))
                // Points are separated by spaces and carry no altitude; lngOut is not wrapped, so
                // near the antimeridian values can go past ±180.
                str += " ${Math.toDegrees(lngOut)}," + Math.toDegrees(latOut)
            }
            val coord = doc.createTextNode(str)
            coordinates.insertBefore(coord, coordinates.lastChild)
            content.appendChild(placemark)
        }

        // Only the outer boundary ring is written. The outline uses the stroke colour, and fill is
        // set to 0, so the PolyStyle colour, which is also the stroke colour, is not painted.
        for (pos in polygons) {
            val placemark = doc.createElement("Placemark")
            val style = doc.createElement("Style")
            placemark.appendChild(style)
            val lineStyle = doc.createElement("LineStyle")
            style.appendChild(lineStyle)
            val color = doc.createElement("color")
            lineStyle.appendChild(color)
            val colorText = doc.createTextNode(kmlColor(pos!!.strokeColor))
            color.insertBefore(colorText, color.lastChild)
            val width = doc.createElement("width")
            lineStyle.appendChild(width)
            val widthText = doc.createTextNode("2")
            width.insertBefore(widthText, width.lastChild)
            val polyStyle = doc.createElement("PolyStyle")
            style.appendChild(polyStyle)
            val polyColor = doc.createElement("color")
            polyStyle.appendChild(polyColor)
            val polyColorText = doc.createTextNode(kmlColor(pos.strokeColor))
            polyColor.insertBefore(polyColorText, polyColor.lastChild)
            val fill = doc.createElement("fill")
            polyStyle.appendChild(fill)
            val fillText = doc.createTextNode("0")
            fill.insertBefore(fillText, fill.lastChild)
            val outline = doc.createElement("outline")
            val outlineText = doc.createTextNode("1")
            outline.insertBefore(outlineText, outline.lastChild)
            polyStyle.appendChild(outline)

            val polygon = doc.createElement("Polygon")
            placemark.appendChild(polygon)
            val outerBoundary = doc.createElement("outerBoundaryIs")
            polygon.appendChild(outerBoundary)
            val linearRing = doc.createElement("LinearRing")
            outerBoundary.appendChild(linearRing)
            val coordinates = doc.createElement("coordinates")
            linearRing.appendChild(coordinates)
            var str = ""
            // Each vertex goes on its own line, longitude first, altitude 0, in the order the map
            // polygon returns them.
            for (x in pos.points) {
                str += " ${x.longitude},${x.latitude},0\n"
            }
            val coord = doc.createTextNode(str)
            coordinates.insertBefore(coord, coordinates.lastChild)

            content.appendChild(placemark)
        }

        // Polylines are written last, as LineStrings whose points carry no altitude.
        for (pos in polylines) {
            val placemark = doc.createElement("Placemark")
            val style = doc.createElement("Style")
            placemark.appendChild(style)
            val lineStyle = doc.createElement("LineStyle")
            style.appendChild(lineStyle)
            val color = doc.createElement("color")
            lineStyle.appendChild(color)
            // A polyline has a single colour property, used here in place of a stroke colour.
            val colorText = doc.createTextNode(kmlColor(pos!!.color))
            color.insertBefore(colorText, color.lastChild)
            val width = doc.createElement("width")
            lineStyle.appendChild(width)
            val widthText = doc.createTextNode("2")
            width.insertBefore(widthText, width.lastChild)
            val linestring = doc.createElement("LineString")
            placemark.appendChild(linestring)
            val coordinates = doc.createElement("coordinates")
            linestring.appendChild(coordinates)
            var str = ""
            for (x in pos.points) {
                str += " ${x.longitude},${x.latitude}"
            }
            val coord = doc.createTextNode(str)
            coordinates.insertBefore(coord, coordinates.lastChild)
            content.appendChild(placemark)
        }

        // The Map prefix keeps these files apart from the Locations files written by geolocation
        // exports.
        buildAndSaveXml(doc, context, "Map")
    }
}
