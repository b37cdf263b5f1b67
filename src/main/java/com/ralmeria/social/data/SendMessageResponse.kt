/*
 * Holds one MessageDto as the only field of a send-message response body.
 */
package com.ralmeria.social.data

data class SendMessageResponse(val message: MessageDto)
