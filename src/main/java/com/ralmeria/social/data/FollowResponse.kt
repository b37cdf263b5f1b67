/*
 * Carries a following flag and the count read from the followers_count JSON key.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class FollowResponse(
    val following: Boolean,
    @SerializedName("followers_count") val followersCount: Int
)
