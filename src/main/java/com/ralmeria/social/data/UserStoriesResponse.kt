/*
 * Pairs one named user with that user's list of stories.
 */
package com.ralmeria.social.data

data class UserStoriesResponse(
    val user: NamedUserDto,
    val stories: List<StoryDto>
)
