@file:JvmName("MyApplicationKt")

package com.zalrenor.geocoordenadas

import com.zalrenor.geocoordenadas.utils.MyPrefs

/**
 * Facilitar o acesso às preferências do app
 */
val prefs: MyPrefs by lazy {
    // Throws if read before MyApplication.onCreate; after the first read the instance is cached.
    MyApplication.prefs!!
}
