/*
 * Request body whose only field is the message text, under the key body.
 */
package com.ralmeria.social.data

data class SendMessageRequest(val body: String)
