/*
 * A key function that ignores its argument and always returns null.
 */
package com.ralmeria.social.ui

private object StoriesBarDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
