package com.zalrenor.geocoordenadas.model.retrofit

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface APIInterface {
    /** Google's reverse geocoding: the addresses found at latlng ("lat,lng"). */
    @GET("maps/api/geocode/json")
    fun getAddress(@Query("latlng") latlng: String, @Query("key") key: String): Call<AddressResponse>
}
