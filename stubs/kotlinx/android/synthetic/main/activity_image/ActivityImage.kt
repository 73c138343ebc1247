// Small working replacement for kotlinx.android.synthetic (its plugin cannot run here): activity_image's views looked up by id.
package kotlinx.android.synthetic.main.activity_image

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.zalrenor.geocoordenadas.R

val Activity.imageContainer: FrameLayout get() = findViewById(R.id.imageContainer)
val Activity.locationImage: ImageView get() = findViewById(R.id.locationImage)
val Activity.imageText: TextView get() = findViewById(R.id.imageText)
val Activity.locationInfo: LinearLayout get() = findViewById(R.id.locationInfo)
val Activity.latitude: TextView get() = findViewById(R.id.latitude)
val Activity.longitude: TextView get() = findViewById(R.id.longitude)
val Activity.editImage: FloatingActionButton get() = findViewById(R.id.editImage)
val Activity.shareImage: FloatingActionButton get() = findViewById(R.id.shareImage)
