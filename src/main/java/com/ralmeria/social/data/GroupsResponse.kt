/*
 * Wraps the group summaries that arrive under a JSON groups key.
 */
package com.ralmeria.social.data

data class GroupsResponse(val groups: List<GroupSummaryDto>)
