/*
 * Request body carrying a single role string, with no checking of allowed values here.
 */
package com.ralmeria.social.data

data class SetRoleRequest(val role: String)
