/*
 * Wraps the ICE server entries together with an optional turn flag.
 */
package com.ralmeria.social.data

data class IceServersResponse(val iceServers: List<IceServerDto>, val turn: Boolean? = null)
