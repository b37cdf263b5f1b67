/*
 * Turns a per-item content-type function into a per-index one that returns whatever contentType
 * gives for items[idx], including null.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.StoryUserDto

private class StoriesBarContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<StoryUserDto>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
