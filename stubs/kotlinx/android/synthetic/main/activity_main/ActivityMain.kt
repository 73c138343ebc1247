// Small working replacement for kotlinx.android.synthetic (its plugin cannot run here): activity_main's views looked up by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zalrenor.geocoordenadas.R

val Activity.toolbar: Toolbar get() = findViewById(R.id.toolbar)
val Activity.tabs: TabLayout get() = findViewById(R.id.tabs)
val Activity.viewPager: ViewPager get() = findViewById(R.id.viewPager)
