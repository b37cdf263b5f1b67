/*
 * Carries a required invite code, an ok flag that defaults to true, and an optional link.
 */
package com.ralmeria.social.data

data class GenerateInviteResponse(
    val ok: Boolean = true,
    val code: String,
    val link: String? = null
)
