/*
 * Supplier that resolves GeolocationViewModel through Koin in the given owner's ViewModelStore, so
 * repeated calls for one owner return the retained instance.
 */
package com.zalrenor.geocoordenadas.fragments

import androidx.lifecycle.ViewModelStoreOwner
import com.zalrenor.geocoordenadas.GeolocationViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

private class GeolocationViewModelLookup(
    private val owner: ViewModelStoreOwner,
    private val qualifier: Qualifier?,
    private val function: (() -> DefinitionParameters)?
) : Function0<GeolocationViewModel> {
    override fun invoke(): GeolocationViewModel {
        // Qualifier and parameter function pass straight to Koin; both may be null to use the
        // default definition.
        return owner.getViewModel(qualifier, clazz = GeolocationViewModel::class, parameters = function)
    }
}
