/*
 * Supplier that fetches MyAds from the Koin container reached through the given component
 * callbacks, applying the optional qualifier and definition parameters each time it is invoked.
 */
package com.zalrenor.geocoordenadas.fragments

import android.content.ComponentCallbacks
import com.zalrenor.geocoordenadas.utils.MyAds
import org.koin.android.ext.android.getKoin
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.Qualifier

private class MyAdsLookup(
    private val callbacks: ComponentCallbacks,
    private val qualifier: Qualifier?,
    private val function: (() -> DefinitionParameters)?
) : Function0<MyAds> {
    override fun invoke(): MyAds {
        return callbacks.getKoin().get(MyAds::class, qualifier, function)
    }
}
