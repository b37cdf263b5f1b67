/*
 * Wraps a story user as a no-argument callback that passes its id and name to onOpenStory, using
 * "Story" when the name is null.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.StoryUserDto

private class StoryOpenAction(
    private val onOpenStory: (Int?, String) -> Unit,
    private val s: StoryUserDto,
) : () -> Unit {
    override fun invoke() {
        val uid = s.userId
        val uname = s.name
        onOpenStory(uid, uname ?: "Story")
    }
}
