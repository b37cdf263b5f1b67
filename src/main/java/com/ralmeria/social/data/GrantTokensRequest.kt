/*
 * Request body whose only field is the integer amount sent to the server.
 */
package com.ralmeria.social.data

data class GrantTokensRequest(
    val amount: Int
)
