/*
 * Holds the server's reply to an email invite, where every field is nullable or has a default.
 */
package com.ralmeria.social.data

data class EmailInviteResponse(
    val ok: Boolean = true,
    val email: String? = null,
    val code: String? = null,
    val link: String? = null,
    val message: String? = null
)
