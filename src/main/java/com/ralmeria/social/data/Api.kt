/*
 * Holds the one Retrofit ApiService the screens call, built with Gson over OkHttp. setBaseUrl
 * rebuilds it for another server; until then it points at the default server address.
 */
package com.ralmeria.social.data

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object Api {
    private val client = OkHttpClient()

    @Volatile
    var service: ApiService = build("https://server.example/")
        private set

    /** The server the service points at (ends with "/"); invite links are built against it. */
    @Volatile
    var baseUrl: String = "https://server.example/"
        private set

    fun setBaseUrl(url: String) {
        baseUrl = if (url.endsWith("/")) url else "$url/"
        service = build(baseUrl)
    }

    private fun build(url: String): ApiService = Retrofit.Builder()
        .baseUrl(url)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ApiService::class.java)
}
