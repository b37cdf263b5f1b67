/*
 * Maps a list index to the key function's result for the message at that index.
 */
package com.ralmeria.social.ui

import com.ralmeria.social.data.MessageDto

class ConversationItemsKeyAt(
    private val key: Function1<MessageDto, Any>,
    private val items: List<MessageDto>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return this.key(this.items.get(index))
    }
}
