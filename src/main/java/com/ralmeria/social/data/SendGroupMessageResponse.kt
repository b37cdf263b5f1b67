/*
 * Response body wrapping one GroupMessageDto under the key message.
 */
package com.ralmeria.social.data

data class SendGroupMessageResponse(val message: GroupMessageDto)
