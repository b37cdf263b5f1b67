/*
 * Request body for reacting to a post or a comment, with the reaction type such as "like".
 */
package com.ralmeria.social.data

data class ReactRequest(
    val type: String,
)
