/*
 * Wraps the invite codes that arrive under a JSON invites key.
 */
package com.ralmeria.social.data

data class InvitesResponse(val invites: List<InviteDto>)
