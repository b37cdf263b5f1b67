/*
 * Request body for a signal, with its type, an optional recipient id and a free-form payload map.
 */
package com.ralmeria.social.data

data class SendSignalRequest(
    val type: String,
    val to_user_id: Int?,
    val payload: Map<String, Any?>,
)
