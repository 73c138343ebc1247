package com.zalrenor.geocoordenadas.fragments

import android.content.ComponentCallbacks
import com.zalrenor.geocoordenadas.LocationMonitor
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

/**
 * Lookup class for LocationMonitor.
 *
 * Resolves the LocationMonitor instance from the Koin root scope.
 *
 * @param callbacks Any implementation of ComponentCallbacks, such as an Activity or Fragment, that can provide context to Koin.
 * @param qualifier A Qualifier instance used to select a specific definition of LocationMonitor if multiple are registered.
 * @param function Optional parameters passed to the LocationMonitor definition.
 */
private class LocationMonitorLookup(
        private val callbacks: ComponentCallbacks,
        private val qualifier: Qualifier?,
        private val function: (() -> DefinitionParameters)?
) : Function0<LocationMonitor> {
    /**
     * Resolution is deferred to each invoke and uses the root scope, not any scope of callbacks;
     * an unregistered type or qualifier fails here, not at construction.
     */
    override fun invoke(): LocationMonitor {
        return callbacks.getKoin().get(LocationMonitor::class, qualifier, function)
    }
}
