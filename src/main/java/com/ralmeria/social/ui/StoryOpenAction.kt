/*
 * Wraps a story user as a no-argument callback that passes its id and name to onOpenStory, using
 * "Story" when the name is null.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.StoryUserDto

private class StoryOpenAction(
    private val onOpenStory: (Int?, String) -> Unit,
    private val user: StoryUserDto,
) : () -> Unit {
    override fun invoke() {
        onOpenStory(user.userId, user.name ?: "Story")
    }
}
