/*
 * Request body naming one other user by integer id, in a snake_case field.
 */
package com.ralmeria.social.data

data class StartConversationRequest(val user_id: Int)
