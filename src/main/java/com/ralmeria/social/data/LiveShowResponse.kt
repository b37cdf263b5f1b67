/*
 * Pairs a stream's detail record with a list of chat messages.
 */
package com.ralmeria.social.data

data class LiveShowResponse(
    val stream: LiveStreamDetailDto,
    val messages: List<LiveChatDto>
)
