package com.zalrenor.geocoordenadas.di

import androidx.fragment.app.FragmentActivity
import com.zalrenor.geocoordenadas.LocationMonitor
import org.koin.dsl.module

var gpsModule = module {

    // Single instance: the activity passed on first resolution is kept and later parameters are
    // ignored, until MainActivity.onDestroy drops it so that the next activity gets its own.
    single { (activity: FragmentActivity) -> LocationMonitor(activity) }
}
