/*
 * Maps an index to the content type of the message at that index, and throws for indexes outside
 * items.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.MessageDto

class ConversationItemsContentTypeAt(
    private val contentType: (MessageDto) -> Any?,
    private val items: List<MessageDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
