package com.zalrenor.geocoordenadas.model.retrofit

import android.content.Context
import androidx.core.content.ContextCompat
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object APIClient {
    /** Geocoding host; the system property "geocoding.url" points runs and tests elsewhere. */
    var baseUrl: String = System.getProperty("geocoding.url") ?: "https://maps.googleapis.com/"

    private var retrofit: Retrofit? = null
    private var retrofitUrl: String? = null

    /** One Retrofit for the current baseUrl, rebuilt when baseUrl changes; callbacks run on the main thread. */
    @Synchronized
    fun getInstance(context: Context): Retrofit {
        if (retrofit == null || retrofitUrl != baseUrl) {
            retrofit = Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(ContextCompat.getMainExecutor(context))
                .build()
            retrofitUrl = baseUrl
        }
        return retrofit!!
    }
}
