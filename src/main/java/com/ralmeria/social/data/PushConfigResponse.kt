/*
 * Carries the ws_url, topic and token of a push configuration response.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class PushConfigResponse(
    @SerializedName("ws_url") val wsUrl: String,
    val topic: String,
    val token: String,
)
