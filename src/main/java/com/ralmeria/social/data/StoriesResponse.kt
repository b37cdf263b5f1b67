/*
 * Wraps the list of per-user story entries returned by a stories request.
 */
package com.ralmeria.social.data

data class StoriesResponse(val stories: List<StoryUserDto>)
