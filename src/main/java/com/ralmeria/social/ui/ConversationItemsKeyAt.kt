/*
 * Maps a list index to the key function's result for the message at that index.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.MessageDto

class ConversationItemsKeyAt(
    private val key: (MessageDto) -> Any,
    private val items: List<MessageDto>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
