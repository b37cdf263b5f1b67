/*
 * Request body whose platform is "android" unless given; endpoint may stay null.
 */
package com.ralmeria.social.data

data class PushRegisterRequest(val platform: String = "android", val endpoint: String? = null)
