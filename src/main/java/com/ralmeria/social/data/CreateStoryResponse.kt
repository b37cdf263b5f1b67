/*
 * Wraps the single created story found under the JSON key "story".
 */
package com.ralmeria.social.data

data class CreateStoryResponse(val story: StoryDto)
