package com.zalrenor.geocoordenadas.di

import androidx.fragment.app.FragmentActivity
import com.zalrenor.geocoordenadas.LocationMonitor
import org.koin.dsl.module

var gpsModule = module {

    // Single instance: the activity passed on first resolution is kept; later parameters are
    // ignored.
    single { (activity: FragmentActivity) -> LocationMonitor(activity) }
}
