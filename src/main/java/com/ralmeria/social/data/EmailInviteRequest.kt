/*
 * Request body for emailing an invite to one address.
 */
package com.ralmeria.social.data

data class EmailInviteRequest(
    val email: String,
)
