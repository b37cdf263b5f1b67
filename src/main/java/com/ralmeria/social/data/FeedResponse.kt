/*
 * Holds one page of posts plus a nullable next_page number taken from JSON.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class FeedResponse(
    val posts: List<PostDto>,
    @SerializedName("next_page") val nextPage: Int? = null
)
