/*
 * Turns a per-item key function into a per-index one by reading items[idx], so an index outside
 * the list throws.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.StoryUserDto

private class StoriesBarKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<StoryUserDto>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
