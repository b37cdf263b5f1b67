/*
 * Bundles a nonce with optional tab, conversation, post and call-room ids; callRoomId defaults to
 * null.
 */
package com.ralmeria.social

data class DeepLink(
    val nonce: Int,
    val tab: Int?,
    val conversationId: Int?,
    val postId: Int?,
    val callRoomId: Int? = null,
)
