/*
 * Response body wrapping one LiveChatDto under the key message.
 */
package com.ralmeria.social.data

data class SendLiveMessageResponse(val message: LiveChatDto)
