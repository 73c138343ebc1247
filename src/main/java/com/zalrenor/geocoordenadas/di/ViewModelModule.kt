/*
 * Declares GeolocationViewModel for Koin, resolving its single constructor argument by type via
 * get().
 */
package com.zalrenor.geocoordenadas.di

import com.zalrenor.geocoordenadas.GeolocationViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {

    viewModel { GeolocationViewModel(get()) }
}
