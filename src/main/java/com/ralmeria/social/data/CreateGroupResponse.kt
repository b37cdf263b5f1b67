/*
 * Holds the created group's id and its name, which may be absent.
 */
package com.ralmeria.social.data

data class CreateGroupResponse(val id: Int, val name: String?)
