/*
 * Carries login credentials, with device_name set to "android" unless the caller passes another
 * value.
 */
package com.ralmeria.social.data

data class LoginRequest(
    val email: String,
    val password: String,
    val device_name: String = "android"
)
