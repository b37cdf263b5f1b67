/*
 * Holds admin user records split into pending, approved and rejected lists.
 */
package com.ralmeria.social.data

data class AdminUsersResponse(
    val pending: List<AdminUserDto>,
    val approved: List<AdminUserDto>,
    val rejected: List<AdminUserDto>,
)
