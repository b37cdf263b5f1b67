/*
 * Returns null for every item, giving all list items one shared content type.
 */
package com.ralmeria.social.ui

object ConversationItemsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
