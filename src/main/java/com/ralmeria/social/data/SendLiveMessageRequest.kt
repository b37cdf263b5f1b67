/*
 * Request body holding only the live message text under the key body.
 */
package com.ralmeria.social.data

data class SendLiveMessageRequest(val body: String)
