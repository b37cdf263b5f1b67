/*
 * Generic admin acknowledgement, where ok defaults to true and message to an empty text.
 */
package com.ralmeria.social.data

data class AdminOkResponse(val ok: Boolean = true, val message: String = "")
