package com.zalrenor.geocoordenadas.model.retrofit

import com.google.gson.annotations.SerializedName

/** Reverse geocoding answer: the addresses found, nearest first, and Google's status code. */
data class AddressResponse(
    val results: List<AddressResult>,
    val status: String
)

data class AddressResult(
    @SerializedName("formatted_address") val formattedAddress: String
)
