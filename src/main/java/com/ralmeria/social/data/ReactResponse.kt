/*
 * Reaction tallies: like and dislike counts, an optional per-key count map and my_reaction.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class ReactResponse(
    val likes: Int = 0,
    val dislikes: Int = 0,
    val reactions: Map<String, Int>? = null,
    @SerializedName("my_reaction") val myReaction: String? = null,
)
