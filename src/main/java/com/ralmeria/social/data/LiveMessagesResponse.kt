/*
 * Wraps a list of chat messages, each parsed as LiveChatDto.
 */
package com.ralmeria.social.data

data class LiveMessagesResponse(
    val messages: List<LiveChatDto>
)
