/*
 * Request body for adding a comment, where parentId is sent as parent_id and defaults to null.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class AddCommentRequest(
    val body: String,
    @SerializedName("parent_id") val parentId: Int? = null,
)
