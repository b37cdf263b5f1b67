/*
 * Admin view of one user, covering role, status, token balance and creation time, with everything
 * except id nullable.
 */
package com.ralmeria.social.data

import com.google.gson.annotations.SerializedName

data class AdminUserDto(
    val id: Int,
    val name: String?,
    val email: String?,
    val role: String?,
    val status: String?,
    @SerializedName("token_balance") val tokenBalance: Int?,
    @SerializedName("created_at") val createdAt: String?,
)
