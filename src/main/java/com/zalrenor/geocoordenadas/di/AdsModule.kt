/*
 * Registers one shared MyAds in Koin, built with the application context.
 */
package com.zalrenor.geocoordenadas.di

import com.zalrenor.geocoordenadas.utils.MyAds
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val adsModule = module {

    single { MyAds(androidContext()) }
}
