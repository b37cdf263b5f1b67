/*
 * Pairs one group's info with its list of group messages in a single reply.
 */
package com.ralmeria.social.data

data class GroupDetailResponse(
    val group: GroupInfoDto,
    val messages: List<GroupMessageDto>
)
