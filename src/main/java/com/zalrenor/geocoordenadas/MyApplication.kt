package com.zalrenor.geocoordenadas

import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication

import com.zalrenor.geocoordenadas.di.adsModule
import com.zalrenor.geocoordenadas.di.databaseModule
import com.zalrenor.geocoordenadas.di.gpsModule
import com.zalrenor.geocoordenadas.di.repositoryModule
import com.zalrenor.geocoordenadas.di.viewModelModule
import com.zalrenor.geocoordenadas.utils.MyPrefs

import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level

/**
 * Facilitar o acesso às preferências do app
 */
val prefs: MyPrefs by lazy {
    // Throws if read before MyApplication.onCreate; after the first read the instance is cached.
    MyApplication.prefs!!
}

class MyApplication : MultiDexApplication() {

    companion object {
        /**
         * Set in onCreate; the top-level prefs reads it, so nothing may use prefs before then.
         */
        var prefs: MyPrefs? = null
    }

    override fun onCreate() {
        super.onCreate()
        // Must run before the theme is read below, or the top-level prefs would throw on the null
        // value.
        prefs = MyPrefs(this)
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        startKoin {
            // Koin 2.2.3 times module loading at INFO with a kotlin.time class that today's stdlib
            // no longer has, so its logger stays at ERROR.
            androidLogger(Level.ERROR)
            androidContext(this@MyApplication)
            modules(listOf(databaseModule, repositoryModule, viewModelModule, gpsModule, adsModule))
        }
        // Mudar o tema para night ou light de acordo com a configuração
        val tema = com.zalrenor.geocoordenadas.prefs.getTema()
        // Any stored value other than DARK or LIGHT, including AUTO, follows the system setting.
        val tipoTema = if (tema == ThemeType.DARK.value
        ) AppCompatDelegate.MODE_NIGHT_YES else if (tema == ThemeType.LIGHT.value
        ) AppCompatDelegate.MODE_NIGHT_NO else AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        AppCompatDelegate.setDefaultNightMode(tipoTema)
    }
}
