/*
 * Registers one shared Repository, whose constructor argument Koin resolves by type through get().
 */
package com.zalrenor.geocoordenadas.di

import com.zalrenor.geocoordenadas.Repository
import org.koin.dsl.module

val repositoryModule = module {

    single { Repository(get()) }
}
