/*
 * Wraps the list of conversation summaries read from the JSON key "conversations".
 */
package com.ralmeria.social.data

data class ConversationsResponse(val conversations: List<ConversationDto>)
